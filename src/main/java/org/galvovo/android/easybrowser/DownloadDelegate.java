/*
 * Chooses where a download is saved and then passes it on. The path taken depends on the
 * pref_use_saf setting and the API level: with SAF on Lollipop or later, the user picks a
 * directory tree and documents are created in it; with SAF on KitKat, the user creates a single
 * document; otherwise an in-app folder chooser works with plain File paths. SAF picker results
 * come back through the host activity, which has to forward them to onActivityResult. The pending
 * item or items sit in downloadItem and downloadItems until then, and resetAll clears them at the
 * start of each request and after each result. Search results go to EasyBrowserApp.downloadItem
 * with a Uri, and bare URLs go to the download service with an extract flag.
 */
package org.galvovo.android.easybrowser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.telvonia.download.DownloadApplication;
import com.telvonia.download.dao.DownloadDAO;
import com.telvonia.ui.AEAPreference;
import com.telvonia.widgets.fc.FileChooserFragment;
import com.telvonia.widgets.fc.utils.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.galvovo.android.easybrowser.util.JSONAdapter;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDelegate {
    /**
     * Request codes given to startActivityForResult; onActivityResult branches on them to pick the
     * pending state and where the download is sent.
     */
    public static final int KITKAT_CREATE_REQUEST_CODE = 9901;
    public static final int KITKAT_CREATE_FOR_URL_REQUEST_CODE = 9902;
    public static final int LOLLIPOP_OPEN_DIR_REQUEST_CODE = 9903;
    public static final int LOLLIPOP_OPEN_DIR_FOR_MULTI_SELECT_REQUEST_CODE = 9904;
    public static final int LOLLIPOP_OPEN_DIR_FOR_URL_REQUEST_CODE = 9905;

    /**
     * One pending download. persistDownloadDir is set only when no default SAF directory is stored
     * yet, so the picked tree becomes the default. extract is read only on the URL path that feeds
     * sendToDownloadService.
     */
    public static class DownloadItem {
        public String url;
        public String name;
        public String type;
        public boolean persistDownloadDir = false;
        public boolean extract;
    }

    public interface HandleDownloadUrl {
        void downloadSingleUrl(String url, String destName, boolean extract);
    }

    /**
     * Implemented by DetailActivity, which forwards to the downloadTo(JSONObject, boolean) below.
     */
    public interface HandleDownload {
        void downloadTo(JSONObject item, boolean prompt);

    }

    public interface HandleDownloadV2 {
        void downloadTo(DownloadItem item, boolean prompt);
    }

    public interface HandleMultiSelectDownload {
        void downloadSelectedTo(JSONAdapter ja, boolean prompt);
    }

    public interface HandleMultiSelectDownloadV2 {
        void downloadSelectedTo(List<DownloadItem> items, boolean prompt);
    }

    /**
     * Holds the single item between startActivityForResult and onActivityResult. When it is null,
     * a late result is logged and dropped.
     */
    private DownloadItem downloadItem;
    /**
     * Used only by the Lollipop multi-select path. downloadSelectedTo replaces it with a copy, so
     * resetAll never clears a caller's list.
     */
    private List<DownloadItem> downloadItems = new ArrayList<>();
    AEAPreference useSAF = null;

    private final AppCompatActivity activity;

    /**
     * Backed by the default shared preferences with a default of false, so until the setting is
     * turned on the in-app folder chooser path is used.
     */
    public DownloadDelegate(AppCompatActivity act) {
        this.activity = act;
        useSAF = new AEAPreference(
                PreferenceManager.getDefaultSharedPreferences(act.getApplication()),
                "pref_use_saf",
                false
        );
    }

    /**
     * Read on every call, so a changed setting applies from the next request.
     */
    public boolean useSAF() {
        return useSAF.getBoolean();
    }

    /**
     * Fills url, name and type from the JSON result through EasyBrowserApp helpers.
     * persistDownloadDir and extract stay false.
     */
    DownloadItem toDownloadItem(JSONObject item) {
        DownloadItem dlitem = new DownloadItem();
        dlitem.url = EasyBrowserApp.getDownloadURL(item);
        dlitem.name = EasyBrowserApp.getFilename(item);
        dlitem.type = EasyBrowserApp.getType(item);
        return dlitem;
    }

    public void downloadTo(JSONObject first, boolean prompt) {
        downloadTo(toDownloadItem(first), prompt);
    }

    public void downloadTo(final DownloadItem item, boolean prompt) {
        // Drops any earlier pending item so that a stale result cannot download it.
        resetAll();
        if (useSAF() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            downloadItem = item;
            if (prompt) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                activity.startActivityForResult(intent, LOLLIPOP_OPEN_DIR_REQUEST_CODE);
            } else {
                // Without a prompt, the stored default tree for this type and name is used if
                // there is one.
                Uri uri = EasyBrowserApp.get().getDefaultDownloadDirUri(item.type, item.name);
                if (uri == null) {
                    // no default directory yet: ask for one and remember it
                    item.persistDownloadDir = true;
                    // With prompt true the picker branch is always taken, so this recursion stops
                    // after one level. Its resetAll is harmless because downloadItem is set again
                    // to the same item.
                    downloadTo(item, true);
                } else {
                    // Builds a result intent that carries the stored tree and runs it through the
                    // same handling a real pick would get.
                    Intent i = new Intent();
                    i.setData(uri);
                    onActivityResult(LOLLIPOP_OPEN_DIR_REQUEST_CODE, Activity.RESULT_OK, i);

                }
            }
        } else if (useSAF() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            downloadItem = item;
            String name = item.name;
            // KitKat has no tree picker, so the user creates the target document directly. The
            // MIME type is guessed from the name, which also fills the title field.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            MimeTypes mt = new MimeTypes();
            intent.setType(mt.getMimeType(name));
            intent.putExtra(Intent.EXTRA_TITLE, name);
            activity.startActivityForResult(intent, KITKAT_CREATE_REQUEST_CODE);
        } else {
            FileChooserFragment.SelectionHandler handler = new FileChooserFragment.SelectionHandler() {
                @Override
                public void onFileSelected(File destinationDir) {
                    // The app's default file is used unless a folder was picked.
                    File destination = EasyBrowserApp.get().getDownloadFile(item.type, item.name);
                    if (destinationDir != null) {
                        // A name that leads outside the picked folder is refused, and nothing is
                        // downloaded.
                        destination = fileInDir(destinationDir, item.name);
                        if (destination == null) {
                            Log.w("EasyBrowser", "Download name does not resolve inside the selected folder: " + item.name);
                            resetAll();
                            return;
                        }
                    }
                    ((EasyBrowserApp) activity.getApplication()).downloadItem(item.url, Uri.fromFile(destination));
                    resetAll();
                }
            };
            if (prompt) {
                // Choosing another location needs the unlocked version. When locked, only a
                // message is shown and no pending state is set.
                if (!EasyBrowserApp.get().isUnlocked()) {
                    LicenseCheck.message(activity, "Download to alternate location is only available in the paid version");
                } else {
                    FileChooserFragment.newInstance(EasyBrowserApp.get().getDefaultDownloadDir(item.type, item.name).getAbsolutePath(), "Select Folder",
                            FileChooserFragment.DisplayOption.Folders, handler).show(activity.getSupportFragmentManager(), "files");
                }
            } else {
                // Without a prompt, the handler is called directly with null so that the default
                // file is used.
                handler.onFileSelected(null);
            }
        }
    }

    /**
     * Downloads a bare URL through the download service, passing the extract flag. Unlike
     * downloadTo, the SAF branches always prompt and never look up a stored default,
     * persistDownloadDir stays false so no tree is stored, and the fallback always opens the
     * chooser without a license check.
     */
    public void downloadURL(final String downloadUrl, final String  destName, final boolean extractZip) {
        resetAll();
        DownloadItem item = new DownloadItem();
        item.url = downloadUrl;
        item.name = destName;
        item.extract = extractZip;
        if (useSAF() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            downloadItem = item;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            activity.startActivityForResult(intent, LOLLIPOP_OPEN_DIR_FOR_URL_REQUEST_CODE);
        } else if (useSAF() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            downloadItem = item;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            MimeTypes mt = new MimeTypes();
            intent.setType(mt.getMimeType(destName));

            intent.putExtra(Intent.EXTRA_TITLE, destName);
            activity.startActivityForResult(intent, KITKAT_CREATE_FOR_URL_REQUEST_CODE);

        } else {
            FileChooserFragment.SelectionHandler handler = new FileChooserFragment.SelectionHandler() {
                @Override
                public void onFileSelected(File file) {
                    // The handler receives the folder the user picked.
                    File destFile = fileInDir(file, destName);
                    if (destFile == null) {
                        Log.w("EasyBrowser", "Download name does not resolve inside the selected folder: " + destName);
                        resetAll();
                        return;
                    }
                    // On this path the service gets a file path; the SAF paths pass a content URI
                    // string instead.
                    String destination = destFile.getAbsolutePath();
                    sendToDownloadService(downloadUrl, destination, extractZip);
                    resetAll();
                }
            };
            FileChooserFragment.newInstance(EasyBrowserApp.get().getDefaultDownloadDir(null, destName).getAbsolutePath(), "Select Folder",
                    FileChooserFragment.DisplayOption.Folders, handler).show(activity.getSupportFragmentManager(), "files");
        }
    }

    /**
     * Clears both pending holders. Every request starts with it and onActivityResult ends with it.
     */
    private void resetAll() {
        downloadItem = null;
        downloadItems.clear();
    }

    /**
     * Returns dir/name only if its canonical path stays inside dir, and null otherwise. For
     * example, with dir /sdcard/Download and name ../a.zip the canonical path is /sdcard/a.zip,
     * which does not start with /sdcard/Download/, so null is returned.
     */
    private static File fileInDir(File dir, String name) {
        File f = new File(dir, name);
        try {
            String base = dir.getCanonicalPath();
            // The trailing separator stops a sibling prefix from matching: /sdcard/Download2/x
            // starts with /sdcard/Download but not with /sdcard/Download/.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return f.getCanonicalPath().startsWith(base) ? f : null;
        } catch (IOException e) {
            // If a path cannot be resolved, the file is treated as not inside the folder.
            Log.w("EasyBrowser", "Unable to resolve download file " + f, e);
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only RESULT_OK results are handled. A cancelled pick or an unknown code falls through to
        // resetAll, so the pending download is dropped.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == KITKAT_CREATE_REQUEST_CODE) {
                if (downloadItem == null) {
                    Log.d("EasyBrowser", "KITKAT: Download Item was removed before we could process it :(");
                    return;
                }
                if (resultData != null) {
                    // For a create-document result, the returned URI is the new document itself.
                    Uri currentUri = resultData.getData();
                    // Keeps only the read and write grant bits the picker returned, so access can
                    // be held on to.
                    final int takeFlags = resultData.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.getContentResolver().takePersistableUriPermission(currentUri, takeFlags);
                    Log.d("EasyBrowser", "Selected Download URI: " + currentUri.toString());
                    ((EasyBrowserApp) activity.getApplication()).downloadItem(downloadItem.url, currentUri);
                }
            } else if (requestCode == KITKAT_CREATE_FOR_URL_REQUEST_CODE) {
                if (downloadItem == null) {
                    Log.d("EasyBrowser", "KITKAT: Download Item was removed before we could process it :(");
                    return;
                }
                if (resultData != null) {
                    Uri currentUri = resultData.getData();
                    final int takeFlags = resultData.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.getContentResolver().takePersistableUriPermission(currentUri, takeFlags);
                    Log.d("EasyBrowser", "Selected Download URI: " + currentUri.toString());

                    // Uses the document URI string as the local file, along with the item's
                    // extract flag.
                    sendToDownloadService(downloadItem.url, currentUri.toString(), downloadItem.extract);
                }
            } else if (requestCode == LOLLIPOP_OPEN_DIR_REQUEST_CODE) {
                if (downloadItem == null) {
                    Log.d("EasyBrowser", "LOLLIPOP: Download Item was removed before we could process it :(");
                    return;
                }
                // The chosen tree is saved as the default only when no default was stored at
                // request time.
                Uri treeUri = resultData.getData();
                if (downloadItem.persistDownloadDir) {
                    EasyBrowserApp.get().setDefaultDownloadDirUri(downloadItem.type, downloadItem.name, treeUri);
                }

                final int takeFlags = resultData.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                // Makes a document named after the item inside the chosen tree, with its MIME type
                // guessed from the name.
                DocumentFile directory = DocumentFile.fromTreeUri(activity, treeUri);
                DocumentFile file = null;
                MimeTypes mt = new MimeTypes();
                String name = downloadItem.name;

                file =
                        directory.createFile(mt.getMimeType(name), name);

                Log.d("EasyBrowser", "Selected Download URI: " + file);
                // No document could be made, for example in a stored folder that was deleted.
                if (file == null) {
                    Toast.makeText(activity, R.string.msg_downloading_failed, Toast.LENGTH_LONG).show();
                } else {
                    ((EasyBrowserApp) activity.getApplication()).downloadItem(downloadItem.url, file.getUri());
                }
            } else if (requestCode == LOLLIPOP_OPEN_DIR_FOR_URL_REQUEST_CODE) {
                if (downloadItem == null) {
                    Log.d("EasyBrowser", "LOLLIPOP: Download Item was removed before we could process it :(");
                    return;
                }
                Uri treeUri = resultData.getData();
                if (downloadItem.persistDownloadDir) {
                    EasyBrowserApp.get().setDefaultDownloadDirUri(downloadItem.type, downloadItem.name, treeUri);
                }

                final int takeFlags = resultData.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                DocumentFile directory = DocumentFile.fromTreeUri(activity, treeUri);
                DocumentFile file = null;
                MimeTypes mt = new MimeTypes();
                file =
                        directory.createFile(mt.getMimeType(downloadItem.name), downloadItem.name);

                Log.d("EasyBrowser", "Selected Download URI: " + file);

                if (file == null) {
                    Toast.makeText(activity, R.string.msg_downloading_failed, Toast.LENGTH_LONG).show();
                } else {
                    sendToDownloadService(downloadItem.url, file.getUri().toString(), downloadItem.extract);
                }

            } else if (requestCode == LOLLIPOP_OPEN_DIR_FOR_MULTI_SELECT_REQUEST_CODE) {
                // For multi-select, only the first item's type, name and persist flag decide
                // whether the tree is stored as the default.
                if (downloadItems == null || downloadItems.size() == 0) {
                    Log.d("EasyBrowser", "LOLLIPOP: Download Items was removed before we could process it :(");
                    return;
                }
                downloadItem = downloadItems.get(0);
                Uri treeUri = resultData.getData();
                if (downloadItem.persistDownloadDir) {
                    EasyBrowserApp.get().setDefaultDownloadDirUri(downloadItem.type, downloadItem.name, treeUri);
                }

                final int takeFlags = resultData.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                DocumentFile directory = DocumentFile.fromTreeUri(activity, treeUri);

                MimeTypes mt = new MimeTypes();

                // Each item gets its own document in the same tree.
                for (DownloadItem dl : downloadItems) {
                    DocumentFile file =
                            directory.createFile(mt.getMimeType(dl.name), dl.name);

                    Log.d("EasyBrowser", "Selected Download URI: " + file);
                    // One document that can't be made is skipped, and the rest still download.
                    if (file == null) {
                        Toast.makeText(activity, R.string.msg_downloading_failed, Toast.LENGTH_LONG).show();
                        continue;
                    }
                    ((EasyBrowserApp) activity.getApplication()).downloadItem(dl.url, file.getUri());
                }

            }
        }
        // Runs after every result, handled or not, so no pending state outlives one picker round.
        resetAll();
    }

    /**
     * Creates a download record through the content manager with overwriting turned off and passes
     * it to the service as ADD_DOWNLOAD. The extras bundle is made only for a non-null extract.
     * The shown callers pass primitive booleans, which are boxed and so never null.
     */
    void sendToDownloadService(String url, String destFile, Boolean extract) {
        DownloadDAO download = DownloadApplication.get().getContentManager().create(DownloadDAO.class);
        download.setDownloadUrl(url);

        download.setLocalFile(destFile);
        download.setOverwriteIfExists(false);

        Bundle extras = null;

        if (extract != null) {
            extras = new Bundle();
            extras.putBoolean("extract_zip", extract);
        }
        DownloadApplication.get().callDownloadService("ADD_DOWNLOAD", download, extras);
    }


    private int countSelected(JSONAdapter ja) {
        int ret = 0;
        int s = ja.getCount();
        for (int i = 0; i < s; i++) {
            JSONObject jo = (JSONObject) ja.getItem(i);
            if (jo.optInt("_checked") == 1) {
                ret++;
            }
        }
        return ret;
    }

    private JSONObject getItem(JSONAdapter ja, Integer pos) {
        return (JSONObject) ja.getItem(pos);
    }

    /**
     * Returns adapter positions in order whose _checked is 1. optInt gives 0 for a missing key, so
     * unmarked rows are left out.
     */
    protected List<Integer> getSelectedItems(JSONAdapter ja) {
        List<Integer> items = new ArrayList<>();
        int s = ja.getCount();
        for (int i = 0; i < s; i++) {
            JSONObject jo = (JSONObject) ja.getItem(i);
            if (jo.optInt("_checked") == 1) {
                items.add(i);
            }
        }
        return items;

    }

    public void downloadSelectedTo(JSONAdapter ja, boolean prompt) {
        List<DownloadItem> dlItems = new ArrayList<DownloadItem>();

        List<Integer> items = getSelectedItems(ja);

        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                dlItems.add(toDownloadItem(getItem(ja, items.get(i))));
            }
        }

        // Checkmarks are cleared before the download starts, so the selection is gone even if the
        // request is then refused or empty.
        selectAll(ja, false);
        downloadSelectedTo(dlItems, prompt);
    }

    /**
     * Checks run in this order: an empty list shows a toast, more than one item while locked shows
     * the license message, and exactly one item goes to downloadTo, which needs no unlock for a
     * plain download. Only lists of two or more reach the later branches.
     */
    public void downloadSelectedTo(final List<DownloadItem> items, boolean prompt) {
        resetAll();
        if (items.size() == 0) {
            Toast.makeText(activity, "Nothing Selected", Toast.LENGTH_LONG).show();
        } else if (items.size() > 1 && !EasyBrowserApp.get().isUnlocked()) {
            LicenseCheck.message(activity, "Multiple selection is only available in the paid version.");
        } else if (items.size() == 1) {
            downloadTo(items.get(0), prompt);
        } else if (useSAF() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // copy, so that resetAll() does not clear the caller's list
            downloadItems = new ArrayList<>(items);
            if (prompt) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                activity.startActivityForResult(intent, LOLLIPOP_OPEN_DIR_FOR_MULTI_SELECT_REQUEST_CODE);
            } else {
                // The stored default is looked up with the first item's type and name, and it is
                // then used for every item.
                DownloadItem first = items.get(0);
                Uri uri = EasyBrowserApp.get().getDefaultDownloadDirUri(first.type, first.name);
                if (uri == null) {
                    // no default directory yet: ask for one and remember it
                    first.persistDownloadDir = true;
                    // Recursing with prompt true always opens the tree picker, so this ends after
                    // one level.
                    downloadSelectedTo(items, true);
                } else {
                    Intent i = new Intent();
                    i.setData(uri);
                    onActivityResult(LOLLIPOP_OPEN_DIR_FOR_MULTI_SELECT_REQUEST_CODE, Activity.RESULT_OK, i);
                }
            }
        } else if (useSAF() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // KitKat can only create one document at a time
            if (items.size() > 1) {
                // Only this dialog is shown on this path; nothing is downloaded.
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.title_kit_kat_no_multiselect_downlaod))
                        .setMessage(activity.getString(R.string.msg_kit_kat_no_multiselect_downlaod))
                        .setPositiveButton("OK", null)
                        .show();
            }
        } else {
            // Only the first item decides the folder the chooser opens in.
            final DownloadItem first = items.get(0);

            FileChooserFragment.SelectionHandler handler = new FileChooserFragment.SelectionHandler() {
                @Override
                public void onFileSelected(File destinationDir) {
                    // Each item that resolves outside the picked folder is skipped on its own
                    // while the others still download. No pending state was set on this path, so
                    // no reset is needed.
                    int s = items.size();
                    for (int i = 0; i < s; i++) {
                        DownloadItem item = items.get(i);
                        File destination = EasyBrowserApp.get().getDownloadFile(item.type, item.name);
                        if (destinationDir != null) {
                            destination = fileInDir(destinationDir, item.name);
                            if (destination == null) {
                                Log.w("EasyBrowser", "Download name does not resolve inside the selected folder: " + item.name);
                                continue;
                            }
                        }

                        ((EasyBrowserApp) activity.getApplication()).downloadItem(item.url, Uri.fromFile(destination));
                    }
                }
            };
            if (prompt) {
                // No license check is needed here, because a locked multi-item request was already
                // refused above.
                FileChooserFragment.newInstance(EasyBrowserApp.get().getDefaultDownloadDir(first.type, first.name).getAbsolutePath(), "Select Folder",
                        FileChooserFragment.DisplayOption.Folders, handler).show(activity.getSupportFragmentManager(), "files");
            } else {
                handler.onFileSelected(null);
            }
        }
    }

    /**
     * Writes _checked as 1 or 0 into every row and then refreshes the list so the checkmarks
     * redraw.
     */
    private void selectAll(JSONAdapter ja, boolean select) {
        Log.i("EasyBrowser", "WE ARE SELECTING ALL " + select);
        int s = ja.getCount();
        for (int i = 0; i < s; i++) {
            JSONObject jo = (JSONObject) ja.getItem(i);
            try {
                jo.put("_checked", select ? 1 : 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        ja.notifyDataSetChanged();
    }


}
