/*
 * Part of the service stand-in (see ServiceStandIn): one user's zip manager queues, kept in
 * memory, the actions on them and the HTML pages that show them.
 */
package org.galvovo.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZipQueues {
    public static final String[] QNAMES = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "Z"};

    static class Queue {
        String qname, name = "";
        final List<String> hashes = new ArrayList<String>();
    }

    private final Catalog catalog;
    private final Map<String, Queue> queues = new LinkedHashMap<String, Queue>();
    private String defaultQ = "1";

    public ZipQueues(Catalog catalog) {
        this.catalog = catalog;
        for (String q : QNAMES) {
            Queue queue = new Queue();
            queue.qname = q;
            queues.put(q, queue);
        }
    }

    public synchronized List<String> files(String q) {
        Queue queue = queues.get(q);
        return queue == null ? new ArrayList<String>() : new ArrayList<String>(queue.hashes);
    }

    /** E: the first empty numbered queue; N: the default queue; else the queue named. */
    private Queue target(String q) {
        if ("E".equals(q)) {
            for (Queue queue : queues.values())
                if (!"Z".equals(queue.qname) && queue.hashes.isEmpty())
                    return queue;
            return null;
        }
        return queues.get("N".equals(q) ? defaultQ : q);
    }

    public synchronized boolean add(String q, String name, List<String> hashes) {
        Queue queue = target(q);
        if (queue == null)
            return false;
        if (name != null && !name.trim().isEmpty())
            queue.name = name.trim();
        for (String h : hashes)
            if (catalog.byHash(h) != null && !queue.hashes.contains(h))
                queue.hashes.add(h);
        return true;
    }

    public synchronized void clear(List<String> qs) {
        for (String q : qs) {
            Queue queue = queues.get(q);
            if (queue != null) {
                queue.hashes.clear();
                queue.name = "";
            }
        }
    }

    public synchronized void setDefault(String q) {
        if (queues.containsKey(q) && !"Z".equals(q))
            defaultQ = q;
    }

    /** Moves the queue's files into the first empty numbered queue. */
    public synchronized void autoQueue(String q) {
        Queue from = queues.get(q);
        Queue to = target("E");
        if (from != null && to != null && from != to) {
            to.hashes.addAll(from.hashes);
            from.hashes.clear();
        }
    }

    public synchronized void remove(String q, List<String> hashes) {
        Queue queue = queues.get(q);
        if (queue != null)
            queue.hashes.removeAll(hashes);
    }

    public synchronized void move(String from, String to, List<String> hashes) {
        Queue a = queues.get(from), b = queues.get(to);
        if (a == null || b == null || a == b)
            return;
        for (String h : hashes)
            if (a.hashes.remove(h) && !b.hashes.contains(h))
                b.hashes.add(h);
    }

    public synchronized void rename(String q, String name) {
        Queue queue = queues.get(q);
        if (queue != null && name != null)
            queue.name = name.trim();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String label(Queue q) {
        return "Z".equals(q.qname) ? "Unqueued Files" : q.name.isEmpty() ? "Queue " + q.qname : q.name;
    }

    public String zipName(Queue q) {
        return label(q).replaceAll("[^A-Za-z0-9]+", "_") + ".zip";
    }

    private long total(Queue q) {
        long t = 0;
        for (String h : q.hashes)
            t += catalog.byHash(h).size;
        return t;
    }

    /** The queue list page. */
    public synchronized String listPage(String base) {
        StringBuilder sb = new StringBuilder("<html><body><form name=\"zip\" method=\"post\"><table>");
        sb.append("<tr><th>Queue</th><th>Size</th><th>Files</th><th>Download</th></tr>");
        int row = 0;
        for (Queue q : queues.values()) {
            sb.append("<tr class=\"").append(row++ % 2 == 0 ? "ZipMint" : "ZipWhite").append("\"><td><span>");
            sb.append("<input type=\"checkbox\" name=\"multiQueues[]\" value=\"").append(q.qname).append("\"/>");
            if (q.qname.equals(defaultQ))
                sb.append("<strong>").append(esc(label(q))).append("</strong>");
            else
                sb.append("<a href=\"").append(base).append("/2.0/tools/zip-manager?editzip=").append(q.qname).append("\">")
                        .append(esc(label(q))).append("</a>");
            sb.append("</span><span>").append(q.hashes.isEmpty() ? "" : esc(zipName(q))).append("</span></td>");
            sb.append("<td>").append(Catalog.sizeText(total(q))).append("</td>");
            sb.append("<td>").append(q.hashes.isEmpty() ? "-- Empty --" : q.hashes.size() + " files").append("</td>");
            sb.append("<td><a href=\"").append(base).append("/zip/").append(q.qname).append("/").append(zipName(q))
                    .append("\">zip</a><span>").append(q.hashes.isEmpty() ? "" : "7 days").append("</span></td></tr>");
        }
        return sb.append("</table></form></body></html>").toString();
    }

    /** One queue's items page. */
    public synchronized String itemsPage(String q, String base) {
        Queue queue = queues.get(q);
        StringBuilder sb = new StringBuilder("<html><body><form name=\"zip\" method=\"post\">");
        sb.append("<input type=\"text\" name=\"nameZipQ0\" value=\"").append(queue == null ? "" : esc(queue.name)).append("\"/>");
        sb.append("<table><tr><th></th><th>File</th><td class=\"fSize\">Size</td><td class=\"timeStamp\">Expires</td>")
                .append("<td class=\"group\">Group</td><td class=\"poster\">Poster</td></tr>");
        if (queue != null) {
            int i = 0;
            for (String h : queue.hashes) {
                Catalog.Item it = catalog.byHash(h);
                String file = it.name + it.ext;
                sb.append("<tr><td><input type=\"checkbox\" name=\"sel").append(i++).append("\" value=\"").append(h).append("\"/></td>");
                sb.append("<td><a href=\"").append(base).append("/dl/").append(h).append(it.ext).append("/").append(file).append("\">")
                        .append(esc(file)).append("</a> <a href=\"").append(base).append("/header/").append(h).append("\">header</a> ")
                        .append("<a href=\"").append(base).append("/thumb/").append(h).append("\">thumb</a></td>");
                sb.append("<td class=\"fSize\">").append(Catalog.sizeText(it.size)).append("</td>");
                sb.append("<td class=\"timeStamp\">").append(it.expiresDays).append(" days</td>");
                sb.append("<td class=\"group\">").append(esc(it.groups[0])).append("</td>");
                sb.append("<td class=\"poster\">").append(esc(it.poster)).append("</td></tr>");
            }
        }
        sb.append("</table><select name=\"copyque\">");
        for (Queue other : queues.values())
            sb.append("<option value=\"").append(other.qname).append("\">").append(esc(other.qname + " - " + label(other))).append("</option>");
        return sb.append("</select></form></body></html>").toString();
    }

    public synchronized Queue queue(String q) {
        return queues.get(q);
    }
}
