/*
 * Shows one page of search results from the application's last stored search, and moves between
 * pages by asking the application for another page. Each row shows a checkbox, title, thumbnail,
 * language flags and file details, all formatted by the JSONAdapter's view binder. Each row's JSON
 * object also carries a "_checked" flag, which the checkboxes, select-all and the multi-select
 * actions read and write. Checking rows drives CheckedItemActionModeCallback, which opens an
 * action mode for downloading the checked rows or adding them to the zip manager. Row taps, the
 * context menu and the selection actions hand their work to the hosting activity, which must
 * implement the handler interfaces the casts name.
 */
package org.galvovo.android.easybrowser;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvonia.ui.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvovo.android.easybrowser.net.Request;
import org.galvovo.android.easybrowser.util.IJSONViewBinder;
import org.galvovo.android.easybrowser.util.JSONAdapter;
import org.galvovo.android.easybrowser.util.ToastUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsListFragment extends Fragment {
    /**
     * Implemented by the hosting activity; viewDetails casts getActivity() to it, so any other
     * activity throws ClassCastException on a row tap.
     */
    public interface HandleShowDetails {
        void showSearchDetail(int pos, String baseURL, String baseThumbURL);
    }

    /**
     * Set to true after a page load fails or comes back empty; onLastListItemDisplayed only shows
     * its toast while it is true.
     */
    boolean done = false;
    private String baseUrl = null;
    private String baseThumbUrl = null;
    /**
     * Number of the page whose rows are shown; it starts at 1 and changes only after a page loads
     * with at least one row.
     */
    private int page = 1;
    /**
     * Highest page loadPage accepts; Integer.MAX_VALUE means the page count is unknown and removes
     * the upper bound.
     */
    private int lastPage = Integer.MAX_VALUE;
    /**
     * Bound to the android.R.id.list view of the inflated layout by setParent in onCreateView;
     * getView must not be used before that.
     */
    Field<AbsListView> list = new Field<>(android.R.id.list);
    private View view = null;
    /**
     * Created anew on each onCreateView; the shared checkbox listener reports every check change
     * to it.
     */
    private CheckedItemActionModeCallback actionModeCallBack = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adds the menu actions. Download and add-to-zip finish the mode after acting. Select-all
        // keeps it open. Unselect-all finishes it, since no rows remain checked.
        actionModeCallBack = new CheckedItemActionModeCallback((AppCompatActivity) getActivity(), R.menu.search_result_selection_menu) {
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                super.onDestroyActionMode(mode);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean rc = false;
                if (item.getItemId() == R.id.menu_download_selected) {
                    downloadSelectedTo(false);
                    mode.finish();
                    rc = true;
                } else if (item.getItemId() == R.id.menu_download_selected_to) {
                    downloadSelectedTo(true);
                    mode.finish();
                    rc = true;
                } else if (item.getItemId() == R.id.menu_add_to_zipmanager_selected) {
                    addSelectedToZipManager(-1);
                    mode.finish();
                    rc = true;
                } else if (item.getItemId() == R.id.menu_select_all) {
                    selectAll(true);
                    rc = true;
                } else if (item.getItemId() == R.id.menu_unselect_all) {
                    selectAll(false);
                    rc = true;
                    mode.finish();
                }


                return rc;
            }
        };
        view = inflater.inflate(R.layout.search_results_view, container, false);
        list.setParent(getActivity(), view);
        try {
            page = 1;
            // The first page comes from the application, not from fragment arguments; without it
            // the fragment pops itself off the back stack and returns no view.
            data = ((EasyBrowserApp) getActivity().getApplication()).getLastSearch();

            if (data == null) {
                Log.w("EasyBrowser", "Missing search data :(");
                getFragmentManager().popBackStack();
                return null;
            }

            baseUrl = data.optString("baseURL");
            baseThumbUrl = data.optString("thumbURL");
            // A missing or zero numPages gives 0 from optInt, so lastPage becomes
            // Integer.MAX_VALUE and paging checks only the lower bound.
            lastPage = data.optInt("numPages");
            if (lastPage < 1) lastPage = Integer.MAX_VALUE;

            // One listener serves every row's checkbox. It finds the row through the position
            // stored as the checkbox's tag, so the binder must set the tag before the listener can
            // fire.
            CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final JSONObject jo = (JSONObject) ja.getItem((Integer) buttonView.getTag());
                    if (jo != null) {
                        try {
                            // Stores the state in the row's JSON so it survives rebinding, and so
                            // selectAll and addSelectedToZipManager see it.
                            jo.put("_checked", (isChecked ? 1 : 0));
                            actionModeCallBack.processCheck(isChecked);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            };
            // Each key in the first array fills the view id at the same index in the second, e.g.
            // "10" fills R.id.title and "11" fills R.id.field_fileext.
            ja = new JSONAdapter(getActivity(), data, "data",
                    R.layout.search_result2,
                    new String[]{"_checked", "10", "4", "thumbURL", "alangs", "_extra", "11", "5"},
                    new int[]{R.id.checkbox, R.id.title, R.id.field_size, R.id.thumbnail, R.id.language_icons, R.id.field_resolution, R.id.field_fileext, R.id.field_datetime});

            ja.setHideEmptyViews(true);
            ja.setViewBinder(new IJSONViewBinder() {
                @Override
                public boolean bindValue(final int position, View parent, View item, JSONObject jo, String fromField, int toField, String fieldValue) {
                    // Becomes true for fields this binder sets itself; the size and date fields,
                    // and a title with no value, leave it false.
                    boolean result = false;

                    if (toField == R.id.field_fileext) {
                        if (fieldValue != null) {
                            // Removes every dot, so ".mkv" becomes "mkv".
                            String s = fieldValue.replaceAll("\\.", "");
                            ((TextView) item).setText(s);
                        }
                        result = true;
                    } else if (toField == R.id.field_resolution) {
                        // The resolution text depends on the row type: "fullres" for images and
                        // video, field "14" for audio, and the view is hidden for any other type.
                        if ("IMAGE".equals(jo.optString("type")) || "VIDEO".equals(jo.optString("type"))) {
                            ((TextView) item).setText(jo.optString("fullres"));
                        } else if ("AUDIO".equals(jo.optString("type"))) {
                            ((TextView) item).setText(jo.optString("14"));
                        } else {
                            item.setVisibility(View.GONE);
                        }
                        result = true;
                    } else if (toField == R.id.thumbnail) {
                        if ("IMAGE".equals(jo.optString("type")) || "VIDEO".equals(jo.optString("type"))) {
                            // Made visible again because a reused row may have been hidden for a
                            // non-media item. The old drawable is cleared so an earlier row's
                            // picture does not show before Request.thumb sets the new one.
                            item.setVisibility(View.VISIBLE);
                            ((ImageView) item).setImageDrawable(null);
                            Request.thumb(
                                    getActivity(),
                                    EasyBrowserApp.get().getEasynewsClient().getPreviewImage(jo.optString("type"), baseThumbUrl, jo.optString("0")),
                                    (ImageView) item);
                        } else {
                            item.setVisibility(View.GONE);
                        }
                        result = true;
                    } else if (toField == R.id.title) {
                        if (fieldValue != null) {
                            // Example: "Some_Show.S01-E02" first becomes "Some Show S01-E02"; the
                            // next step puts one space on each side of a hyphen, giving "Some Show
                            // S01 - E02".
                            String s = fieldValue.replaceAll("[\\_\\.]+", " ");
                            s = s.replaceAll("\\s*-\\s*", " - ");
                            ((TextView) item).setText(s);
                            result = true;
                        }
                    } else if (toField == R.id.language_icons) {
                        ((ViewGroup) item).removeAllViews();
                        // The container was emptied above because it may still hold a previous
                        // row's icons. Each code is looked up in flags, so "en" and "eng" both
                        // give flag_eng; unknown codes are logged and skipped.
                        JSONArray arr = jo.optJSONArray(fromField);
                        if (arr != null && arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                Integer resid = flags.get(arr.optString(i));
                                if (resid == null) {
                                    Log.e("EasyBrowser", "Missing Lanaguage: " + arr.optString(i));
                                } else {
                                    ImageView img = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.flag_icon, (ViewGroup) item, false);
                                    img.setImageResource(resid);
                                    ((ViewGroup) item).addView(img);
                                }
                            }
                        }
                        result = true;
                    } else if (toField == R.id.checkbox) {

                        CheckBox cb = (CheckBox) item;
                        // The tag is set first because the shared listener reads it. setChecked
                        // runs after the listener is attached, so a state change made here also
                        // passes through the listener.
                        cb.setTag(position);
                        cb.setOnCheckedChangeListener(changeListener);
                        cb.setChecked(jo.optInt("_checked", 0) == 1);
                        result = true;
                    }
                    return result;
                }
            });


            // A row tap goes to onListItemClick, which opens the details through the activity.
            list.getView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick(parent, view, position, id);
                }
            });

            ((AdapterView) list.getView()).setAdapter(ja);


        } catch (JSONException e) {
            // A JSONException while building the adapter ends the fragment the same way as missing
            // data: a toast, a pop, and no view.
            ToastUtil.longMmessage(getActivity(), R.string.msg_failed_to_show_results);
            getFragmentManager().popBackStack();
            return null;
        }

        // data is non-null here, since the null case already returned.
        updateHeader(data);


        Button next = (Button) view.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage(v);
            }
        });
        Button prev = (Button) view.findViewById(R.id.previous);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevPage(v);
            }
        });

        Button select = (Button) view.findViewById(R.id.select_page);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPageSelection();
            }
        });

        try {
            // With exactly one page neither button can go anywhere; with an unknown count
            // (MAX_VALUE) both stay enabled.
            if (lastPage == 1) {
                next.setEnabled(false);
                prev.setEnabled(false);
            }
        } catch (Exception ex) {
        }
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Only reports the end of the results once a load has failed or come back empty; it never
     * loads anything itself.
     */
    protected void onLastListItemDisplayed(int totalItemCount, int visibleItemCount) {
        if (done) {
            ToastUtil.longMmessage(getActivity(), R.string.msg_no_more_search_results);
        }

    }

    /**
     * Checks p against 1 and lastPage before asking the application for page p. Example: on page 3
     * with lastPage 3, nextPage calls loadPage(4) and only the last-page toast appears.
     */
    private void loadPage(final int p) {
        if (p < 1) {
            ToastUtil.longMmessage(getActivity(), R.string.msg_at_first_page);
        } else if (p > lastPage) {
            ToastUtil.longMmessage(getActivity(), R.string.msg_at_last_page);
        } else {

            ((EasyBrowserApp) getActivity().getApplication()).searchPage(
                    getActivity(),
                    p,
                    new AsyncReply<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject reply) {
                            // page moves to p only when the page's rows are shown.
                            if (reply == null) {
                                done = true;
                                ToastUtil.longMmessage(getActivity(), R.string.msg_search_next_page_failed);
                            } else {
                                JSONArray arr = reply.optJSONArray("data");
                                if (arr != null) {
                                    // An empty data array marks the end without changing page or
                                    // the shown rows.
                                    if (arr.length() == 0) {
                                        done = true;
                                    } else {
                                        page = p;
                                        ToastUtil.message(getActivity(), R.string.msg_loaded_more_results, arr.length());
                                        // The subtitle is rebuilt from the reply's own header
                                        // fields. The adapter's rows are then replaced and the
                                        // list scrolls back to the top.
                                        updateHeader(reply);
                                        ((JSONAdapter) list.getView().getAdapter()).setItems(arr);
                                        list.getView().smoothScrollToPosition(0);

                                    }
                                } else {
                                    done = true;
                                    Log.w("EasyBrowser", "JSONReply did not contain data!");
                                    ToastUtil.longMmessage(getActivity(), R.string.msg_search_next_page_failed);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            done = true;
                            ToastUtil.longMmessage(getActivity(), R.string.msg_search_next_page_failed);
                        }
                    });
        }
    }

    /**
     * The adapter position becomes the index handed to the activity; the activity receives only
     * that position and the two base URLs.
     */
    public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        viewDetails((JSONObject) l.getAdapter().getItem(position), position);
    }


    protected void viewDetails(JSONObject jo, int pos) {
        ((HandleShowDetails) getActivity()).showSearchDetail(pos, baseUrl, baseThumbUrl);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The two type-specific items are shown or hidden for each row: listen-to-sample only for
        // AUDIO, watch-now only for VIDEO. If reading the row throws, the error is printed and
        // both keep their visibility from the menu resource.
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.menu_searchresults_options);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.search_result_context_menu, menu);
        try {
            JSONObject jo = (JSONObject) getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
            if (jo != null && "AUDIO".equals(jo.optString("type"))) {
                menu.findItem(R.id.menu_listen_to_sample).setVisible(true);
            } else {
                menu.findItem(R.id.menu_listen_to_sample).setVisible(false);
            }
            if (jo != null && "VIDEO".equals(jo.optString("type"))) {
                menu.findItem(R.id.menu_watch_now).setVisible(true);
            } else {
                menu.findItem(R.id.menu_watch_now).setVisible(false);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = false;

        AdapterView.AdapterContextMenuInfo info = null;
        // Get the information about which menu item was tapped
        try {
            // Menu info that is not an AdapterContextMenuInfo makes the method return false
            // without acting.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("EasyBrowser", "bad menuInfo", e);
            return result;
        }


        // Every listed item is reported as handled. Watch-now shows a license message instead of
        // playing when the app is not unlocked.
        switch (item.getItemId()) {

            case R.id.menu_view_details: {
                result = true;
                viewDetails((JSONObject) getListAdapter().getItem(info.position), info.position);
            }
            break;
            case R.id.menu_download: {
                result = true;
                downloadTo(info.position, false);
            }
            break;
            case R.id.menu_download_to: {
                result = true;
                downloadTo(info.position, true);
            }
            break;
            case R.id.menu_search_imdb: {
                result = true;
                JSONObject jo = (JSONObject) getListAdapter().getItem(info.position);
                EasyBrowserApp.get().webSearch(jo);
            }
            break;
            case R.id.menu_add_to_zipmanager: {
                result = true;
                // Unlike the multi-select path, only the position is passed, with no list of
                // hashes.
                EasyBrowserApp.get().addToZipManager(getActivity(), info.position);
            }
            break;
            case R.id.menu_share: {
                result = true;
                JSONObject jo = (JSONObject) getListAdapter().getItem(info.position);
                share(jo);
            }
            break;
            case R.id.menu_listen_to_sample: {
                result = true;
                JSONObject jo = (JSONObject) getListAdapter().getItem(info.position);
                EasyBrowserApp.get().playAudioSample(getActivity(), jo);
            }
            break;
            case R.id.menu_watch_now: {
                result = true;
                if (!EasyBrowserApp.get().isUnlocked()) {
                    LicenseCheck.message(getActivity(), "Streaming is only available in the paid version");
                } else {
                    JSONObject jo = (JSONObject) getListAdapter().getItem(info.position);
                    EasyBrowserApp.get().playVideo(getActivity(), jo);
                }
            }
            break;

        }
        return result;
    }


    /**
     * Builds the download URL from fields "0", "10" and "11" and sends it as plain text, with "10"
     * as the subject. When the boolean preference is on, the URL first goes through
     * encodeAuthInUrl.
     */
    private void share(final JSONObject jo) {
        String url = ((EasyBrowserApp) getActivity().getApplication()).getEasynewsClient().getMediaDownloadUrl(
                jo.optString("0"),
                jo.optString("10"),
                jo.optString("11"));
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, jo.optString("10"));
        boolean emailHack = EasyBrowserApp.get().getPreferences().getBoolean("prefs_share_username_password_in_url", false);
        if (emailHack) {
            share.putExtra(Intent.EXTRA_TEXT, Uri.parse(EasyBrowserApp.get().encodeAuthInUrl(url)).toString());
        } else {
            share.putExtra(Intent.EXTRA_TEXT, url);
        }
        startActivity(Intent.createChooser(share, "Share Download Link"));
    }

    /**
     * The row's JSON object goes to the activity's HandleDownload; prompt is true for the
     * download-to menu choice.
     */
    private void downloadTo(int position, boolean prompt) {
        final JSONObject first = getItem(position);
        ((DownloadDelegate.HandleDownload) getActivity()).downloadTo(first, prompt);
    }

    /**
     * The whole adapter is passed, so the activity itself picks out the checked rows.
     */
    public void downloadSelectedTo(boolean prompt) {
        ((DownloadDelegate.HandleMultiSelectDownload) getActivity()).downloadSelectedTo(ja, prompt);
    }

    /**
     * A position of -1 means "use the first checked row". Example: rows 2 and 5 checked gives
     * position 2 and the "0" values of both rows. Nothing checked shows a toast and returns. More
     * than one row needs the unlocked app. The checks are cleared afterwards in both branches,
     * including when only the license message was shown.
     */
    private void addSelectedToZipManager(int position) {
        List<String> hashes = new ArrayList<>();

        int s = ja.getCount();
        for (int i = 0; i < s; i++) {
            JSONObject jo = (JSONObject) ja.getItem(i);
            if (jo.optInt("_checked") == 1) {
                if (position == -1) {
                    position = i;
                }
                hashes.add(jo.optString("0"));
            }
        }
        if (hashes.size() == 0) {
            Toast.makeText(getActivity(), "Nothing Selected", Toast.LENGTH_LONG).show();
            return;
        } else {
            if (hashes.size() > 1 && !EasyBrowserApp.get().isUnlocked()) {
                LicenseCheck.message(getActivity(), "Multiple selection is only available in the paid version");
            } else {
                EasyBrowserApp.get().addToZipManager(
                        getActivity(),
                        position,
                        hashes);
            }
            selectAll(false);
        }
    }

    private JSONAdapter ja = null;

    /**
     * The Integer argument is unboxed for the adapter call, so a null position throws
     * NullPointerException.
     */
    private JSONObject getItem(Integer pos) {

        return (JSONObject) ja.getItem(pos);

    }

    protected Adapter getListAdapter() {
        return list.getView().getAdapter();
    }

    /**
     * Each field is read with optString, so a missing one puts an empty string into the subtitle.
     * The local page shadows the field and holds the reply's own text.
     */
    private void updateHeader(JSONObject data) {
        String results = data.optString("results");
        String page = data.optString("page");
        String pages = data.optString("numPages");

        String st = getString(R.string.ab_st_search_results, results, page, pages);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(st);
    }

    /**
     * Reply of the last stored search; set in onCreateView and used for the first header.
     */
    private JSONObject data;

    /**
     * Bounds are checked in loadPage. Since page changes only on success, repeated taps during a
     * pending load ask for the same page.
     */
    public void nextPage(View v) {
        loadPage(page + 1);
    }

    public void prevPage(View v) {
        loadPage(page - 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Registers this fragment for long-press context menus on the list. It runs after
            // onCreateView has bound the list; a failure is only logged, and the list is left
            // without a context menu.
            list.getView().setOnCreateContextMenuListener(this);
        } catch (Throwable tx) {
            Log.w("EasyBrowser", "Failed to create search result view", tx);
        }
    }

    /**
     * Maps language codes found in the rows to flag drawables; several codes can share one flag.
     */
    private static final Map<String, Integer> flags = new HashMap<>();

    static {
        flags.put("eng", R.drawable.flag_eng);
        flags.put("en", R.drawable.flag_eng);

        flags.put("ger", R.drawable.flag_german);
        flags.put("de", R.drawable.flag_german);

        flags.put("fr", R.drawable.flag_french);
        flags.put("fra", R.drawable.flag_french);
        flags.put("fre", R.drawable.flag_french);

        flags.put("tur", R.drawable.flag_turkey);
        flags.put("swe", R.drawable.flag_sweeden);

        flags.put("dut", R.drawable.flag_dutch);
        flags.put("dum", R.drawable.flag_dutch);

        flags.put("rus", R.drawable.flag_russian);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    private void selectAll(boolean state) {
        // The new Exception is only logged, to record the calling stack.
        Log.i("EasyBrowser", "WE ARE SELECTING ALL " + state, new Exception());
        int s = ja.getCount();
        for (int i1 = 0; i1 < s; i1++) {
            JSONObject jo = (JSONObject) ja.getItem(i1);
            try {
                // Writes the flag into every row. notifyDataSetChanged then makes the visible
                // checkboxes rebind from it; the action-mode count is not touched directly here.
                jo.put("_checked", (state ? 1 : 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ja.notifyDataSetChanged();
    }


    protected void showPageSelection() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle("Select Page");
        List<String> items = new ArrayList<>();
        // The list holds one entry per page, 1 to lastPage. Dialog index i stands for page i + 1.
        // Without a page count only the pages up to the current one are known.
        int pages = lastPage == Integer.MAX_VALUE ? page : lastPage;
        for (int i = 1; i <= pages; i++) {
            items.add(String.valueOf(i));
        }
        DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                loadPage(which + 1);
            }
        };
        ArrayAdapter<String> s = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
        // which is a 0-based index, so on page 3 index 2 is preselected, and tapping index 4 loads
        // page 5.
        b.setSingleChoiceItems(s, page - 1, onclick);
        b.show();
    }


    /**
     * Starts the selection action mode when the first row is checked and ends it when the last one
     * is unchecked. The mode shows the given menu.
     */
    public static class CheckedItemActionModeCallback implements ActionMode.Callback {
        private final AppCompatActivity activity;
        private final int menuRes;
        private ActionMode mode = null;
        private int checked = 0;

        public CheckedItemActionModeCallback(AppCompatActivity activity, int menuRes) {
            this.activity = activity;
            this.menuRes = menuRes;
        }

        /**
         * Counts checked rows, clamped at 0 so extra unchecks cannot go negative. The first check
         * with no open mode starts one; reaching 0 finishes the mode, which ends in
         * onDestroyActionMode.
         */
        public void processCheck(boolean isChecked) {
            checked = Math.max(0, checked + (isChecked ? 1 : -1));
            if (checked > 0 && mode == null) {
                mode = activity.startSupportActionMode(this);
            } else if (checked == 0 && mode != null) {
                mode.finish();
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(menuRes, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The base callback handles no items; the fragment's subclass overrides this.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including after the menu actions, and resets the count
            // to 0 even if rows stay checked.
            this.mode = null;
            checked = 0;
        }
    }
}
