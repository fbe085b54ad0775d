/*
 * Drives the zip manager web page. Each action builds a request against ZIP_BASE_URL, sends it,
 * and scrapes the returned HTML with Jsoup into a JSONArray of JSONObjects. Actions on whole
 * queues (set default, auto queue, clear) get back the queue list, parsed by parseZipManagerList.
 * Actions on one queue (load, delete, move, rename) get back that queue's contents, parsed by
 * parseZipManagerQueueItems. That item parser also fills two static fields, the current queue's
 * name and the known queue names, and moveItemsToQueue reads the first, so a queue should be
 * loaded before its items are moved.
 */
package org.galvovo.android.easybrowser.zm;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.galvovo.android.easybrowser.EasyBrowserApp;
import org.galvovo.android.easybrowser.EasynewsClient;
import org.galvovo.android.easybrowser.net.RequestBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ZipManagerController {
    public static final String ZIP_BASE_URL = EasynewsClient.url("/2.0/tools/zip-manager");

    /**
     * Replaced only when a parsed queue page offers copy-target options; otherwise it keeps its
     * earlier value, which may be null.
     */
    public static JSONArray lastKnownQueueNames = null;
    /**
     * Name of the queue on the last parsed queue page, or null when that page had no name field;
     * read by moveItemsToQueue.
     */
    public static String currentQName = null;

    public static JSONArray parseZipManagerQueueItems(String queue) throws IOException {
        String url = EasyBrowserApp.get().getEasynewsClient().prepareProtocol(ZIP_BASE_URL);

        RequestBuilder req = new RequestBuilder(url);
        // The same four fixed parameters go with every request in this class that loads or edits
        // one queue.
        req.addParameter("editzip", queue);
        req.addParameter("sS", "0");
        req.addParameter("pby", "100");
        req.addParameter("hthm", "0");
        req.addParameter("hInfo", "0");

        EasynewsClient.prepareRequest(req);
        // closeQuietly runs whether parsing returns or throws.
        try {
            return parseZipManagerQueueItems(queue, req.getInputStream());
        } finally {
            req.closeQuietly();
        }
    }

    /**
     * The queue argument is not read from the page; it is copied into every item as qname.
     */
    public static JSONArray parseZipManagerQueueItems(String queue, InputStream is) throws IOException {
        Log.d("EasyBrowser", "parseZipManagerQueueItems() called");
        JSONArray arr = new JSONArray();

        try {
            // A null charset lets Jsoup detect the encoding; ZIP_BASE_URL only sets the base URI.
            Document doc = Jsoup.parse(is, null, ZIP_BASE_URL);
            // Any failure from here on, including a page without the zip form, lands in the
            // Throwable catch below, which logs it and returns the items gathered so far.
            Element form = doc.select("form[name=zip]").first();
            Element qname = form.select("input[name=nameZipQ0]").first();
            if (qname != null) {
                currentQName = qname.attr("value");
            } else {
                currentQName = null;
            }
            Elements nodes = form.select("tr:has(td.timeStamp)");
            // The first matching row is skipped, so a page with zero or one such row yields no
            // items; with four rows, rows two to four are parsed.
            if (nodes.size() > 1) {
                for (int i = 1; i < nodes.size(); i++) {
                    // An exception on one row drops only that row.
                    try {
                        JSONObject item = new JSONObject();
                        item.put("qname", queue);
                        Element row = nodes.get(i);
                        Element query = row.select("td input[type=checkbox]").first();
                        // Rows without a checkbox are not added; the checkbox name and value
                        // stored here can later be sent back as map entries to deleteQueueItems or
                        // moveItemsToQueue.
                        if (query != null) {
                            item.put("item_name", query.attr("name"));
                            item.put("item_value", query.attr("value"));

                            row.select("td.fileName");
                            for (int k = 0; k < nodes.size(); k++) {
                                Elements fileparts = nodes.get(i).select("a");
                                // With at least three links in the row, the first gives filename
                                // and download_url, the second header_url and the third thumb_url;
                                // with fewer, these keys are left out.
                                if (fileparts.size() >= 3) {
                                    item.put("filename", fileparts.get(0).text());
                                    item.put("download_url", fileparts.get(0).attr("href"));
                                    item.put("header_url", fileparts.get(1).attr("href"));
                                    item.put("thumb_url", fileparts.get(2).attr("href"));
                                }
                            }
                            // Each optional cell is stored only when present, so readers must
                            // treat fsize, expires, group and poster as possibly absent.
                            Element fsize = row.select("td.fSize").first();
                            if (fsize != null) {
                                item.put("fsize", fsize.text());
                            }

                            Element expire = row.select("td.timeStamp").first();
                            if (expire != null) {
                                item.put("expires", expire.text());
                            }

                            Element group = row.select("td.group").first();
                            if (group != null) {
                                item.put("group", group.text());
                            }
                            Element poster = row.select("td.poster").first();
                            if (poster != null) {
                                item.put("poster", poster.text());
                            }
                            arr.put(item);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The copy-to-queue menu gives the known queue names; options whose value is empty are
            // skipped.
            Elements options = doc.select("select[name=copyque] option");
            if (options.size() > 0) {
                lastKnownQueueNames = new JSONArray();
                for (int i = 0; i < options.size(); i++) {
                    Element e = options.get(i);
                    String key = e.attr("value");
                    String value = e.text();
                    if (!TextUtils.isEmpty(key)) {
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("qname", key);
                            jo.put("desc", value);
                            lastKnownQueueNames.put(jo);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                }
            }
        } catch (Throwable t) {
            Log.e("EasyBrowser", "parseZipManagerQueueItems() failed", t);
        }
        Log.d("EasyBrowser", "parseZipManagerQueueItems() completed");

        return arr;
    }

    /**
     * A row becomes an entry only when the first span of its first cell holds an input, whose
     * value becomes qname.
     */
    public static JSONArray parseZipManagerList(InputStream is) throws IOException {
        Log.i("EasyBrowser", "Parsing ZipManager info...");
        JSONArray arr = new JSONArray();

        try {
            Document doc = Jsoup.parse(is, null, ZIP_BASE_URL);

            // get the zip form
            Elements nodes = doc.select("form[name=zip]");
            if (nodes.size() > 0) {
                Element tbl = nodes.get(0);
                nodes = tbl.select("tr.ZipMint, tr.ZipWhite");

                if (nodes.size() > 0) {
                    for (int i = 0; i < nodes.size(); i++) {
                        Element el = nodes.get(i);
                        Elements els = el.select("td:eq(0) span:eq(0) input");
                        if (els.size() > 0) {
                            JSONObject jo = new JSONObject();
                            jo.put("qname", els.first().attr("value"));

                            els = el.select("td:eq(0) span:eq(1)");
                            if (els.size() > 0) {
                                jo.put("filename", els.first().text());
                            }

                            // in case the link is bolded for default queue:
                            els = el.select("td:eq(0) span:eq(0) strong");
                            // If a row has both a bold label and a link, the link check runs
                            // second, so its text and isdefault false win.
                            if (els.size() > 0) {
                                jo.put("name", els.first().text());
                                jo.put("isdefault", true);
                            }
                            // if it isn't bolded, grab the contents of the a
                            els = el.select("td:eq(0) span:eq(0) a");
                            if (els.size() > 0) {
                                jo.put("name", els.first().text());
                                jo.put("isdefault", false);
                            }

                            els = el.select("td:eq(2)");
                            if (els.size() > 0) {
                                String desc = els.get(0).text();
                                jo.put("desc", desc);

                                // A description that starts with two dashes after trimming marks
                                // the queue empty; e.g. "  -- none" gives isempty true, "3 files"
                                // gives false.
                                if (desc != null && !desc.trim().startsWith("--")) {
                                    jo.put("isempty", false);
                                } else {
                                    jo.put("isempty", true);
                                }
                            }

                            Element a = el.select("td:eq(3) A").first();
                            if (a != null) {
                                String href = a.attr("href");
                                // Only links ending in .zip, ignoring case, are kept; e.g. a.ZIP
                                // is kept, a.html is dropped.
                                if (href != null && href.toLowerCase().endsWith(".zip")) {
                                    jo.put("download_http", href);
                                }
                            }

                            Element exp = el.select("td:eq(3) span:eq(1)").first();
                            if (exp != null) {
                                jo.put("expires", exp.text());
                            }
                            arr.put(jo);
                        }

                    }
                }
            }
        } catch (Exception e) {
            // Parse errors are logged and the rows read before the error are still returned.
            Log.e("EasyBrowser", "Failed to Parse Zip Manager Stuff", e);
        }
        Log.i("EasyBrowser", "Done Parsing ZipManager info");

        return arr;
    }

    /**
     * setDefaultQueue and autoQueue pass q as one parameter and return the refreshed queue list.
     */
    public static JSONArray setDefaultQueue(String q) throws IOException {
        RequestBuilder req = new RequestBuilder(ZIP_BASE_URL);
        EasynewsClient.prepareRequest(req);
        req.addParameter("setDefault", q);
        try {
            req.sendRequest();
            return parseZipManagerList(req.getInputStream());
        } finally {
            req.closeQuietly();
        }
    }

    public static JSONArray autoQueue(String q) throws IOException {
        RequestBuilder req = new RequestBuilder(ZIP_BASE_URL);
        EasynewsClient.prepareRequest(req);
        req.addParameter("autoQueue", q);
        try {
            req.sendRequest();
            return parseZipManagerList(req.getInputStream());
        } finally {
            req.closeQuietly();
        }
    }

    /**
     * Posts a clear for one queue; clearQueues does the same for many by repeating multiQueues[].
     */
    public static JSONArray clearQueue(String q) throws IOException {
        RequestBuilder req = new RequestBuilder(ZIP_BASE_URL);
        EasynewsClient.prepareRequest(req);
        req.addParameter("DEL_MULTI", "Clear Queues");
        req.addParameter("multiQueues[]", q);
        try {
            return parseZipManagerList(req.postRequest().getInputStream());
        } finally {
            req.closeQuietly();
        }
    }

    public static JSONArray clearQueues(List<String> qs) throws IOException {
        RequestBuilder req = new RequestBuilder(ZIP_BASE_URL);
        EasynewsClient.prepareRequest(req);
        req.addParameter("DEL_MULTI", "Clear Queues");
        // With an empty list only DEL_MULTI is posted.
        Log.i("EasyBrowser", "Clearing multiple Queus: " + qs.size());
        for (String q : qs) {
            Log.i("EasyBrowser", "Adding Q: " + q);
            req.addParameter("multiQueues[]", q);
        }
        try {
            return parseZipManagerList(req.postRequest().getInputStream());
        } finally {
            req.closeQuietly();
        }
    }

    public static JSONArray deleteQueueItems(String qid, Map<String, String> items) throws IOException {
        RequestBuilder req = new RequestBuilder(ZIP_BASE_URL);
        EasynewsClient.prepareRequest(req);

        req.addParameter("editque", qid);
        req.addParameter("sS", "0");
        req.addParameter("pby", "100");
        req.addParameter("hthm", "0");
        req.addParameter("hInfo", "0");

        // Each map entry becomes one form field, so the map decides which rows are deleted.
        for (Map.Entry<String, String> me : items.entrySet()) {
            req.addParameter(me.getKey(), me.getValue());
        }

        req.addParameter("DEL", "Clear Queues");

        try {
            return parseZipManagerQueueItems(qid, req.postRequest().getInputStream());
        } finally {
            req.closeQuietly();
        }
    }

    /**
     * oldQ is read only for its qname; the reply is the old queue's remaining items.
     */
    public static JSONArray moveItemsToQueue(JSONObject oldQ, String newQid, Map<String, String> items) throws IOException {
        RequestBuilder req = new RequestBuilder(ZIP_BASE_URL);
        EasynewsClient.prepareRequest(req);

        req.addParameter("editque", oldQ.optString("qname"));
        req.addParameter("sS", "0");
        req.addParameter("pby", "100");
        req.addParameter("hthm", "0");
        req.addParameter("hInfo", "0");

        for (Map.Entry<String, String> me : items.entrySet()) {
            req.addParameter(me.getKey(), me.getValue());
        }

        req.addParameter("copyque", newQid);
        req.addParameter("MOVE", "Move to Queues");

        // The last parsed queue page's name is sent as nameZipQ0; when it is null or empty the
        // literal Unamed is sent instead.
        String newQName = currentQName;
        if (TextUtils.isEmpty(newQName)) {
            newQName = "Unamed";
        }
        req.addParameter("nameZipQ0", newQName);

        // The reply lists what is left in the old queue.
        try {
            return parseZipManagerQueueItems(oldQ.optString("qname"), req.postRequest().getInputStream());
        } finally {
            req.closeQuietly();
        }
    }

    public static JSONArray getLastKnownQueueNames() {
        return lastKnownQueueNames;
    }

    public static void setLastKnownQueueNames(JSONArray lastKnownQueueNames) {
        ZipManagerController.lastKnownQueueNames = lastKnownQueueNames;
    }

    /**
     * Unlike the other actions, failures here do not propagate: any Throwable is logged and an
     * empty array is returned.
     */
    public static JSONArray renameQueue(JSONObject q, String newName) throws IOException {
        JSONArray arr;
        RequestBuilder req = new RequestBuilder(ZIP_BASE_URL);
        try {
            EasynewsClient.prepareRequest(req);

            req.addParameter("editque", q.optString("qname"));
            req.addParameter("sS", "0");
            req.addParameter("pby", "100");
            req.addParameter("hthm", "0");
            req.addParameter("hInfo", "0");

            // The new name travels in the same post that reloads the queue's items.
            req.addParameter("NAMEZIP", "Name this Queue");
            req.addParameter("nameZipQ", newName);

            // A rename keeps the queue's id.
            arr = parseZipManagerQueueItems(q.optString("qname"), req.postRequest().getInputStream());
            Log.d("EasyBrowser", "Finished Rnaming Queues");
        } catch (Throwable t) {
            Log.e("EasyBrowser", "Failed to rename Q", t);
            arr = new JSONArray();
        } finally {
            req.closeQuietly();
        }
        return arr;

    }


}
