/*
 * Lists the items of one zip-manager queue with a checkbox per row and lets the user download,
 * delete or move the checked items, or rename the queue. onCreateView builds the adapter and
 * starts a ZipItemsCursorLoader with the queue name from the fragment arguments or the activity's
 * intent extras; the loaded cursor is swapped into the adapter. Ticking a box writes 1 or 0 under
 * a private column in the row's JSONObject, and the actions pick rows whose value in that column
 * is 1. Changes run in ZipAsyncTask, whose returned array replaces the adapter's cursor. The host
 * must implement HasProgress, and for downloads HandleMultiSelectDownloadV2.
 */
package org.galvovo.android.easybrowser.zm;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telvonia.json.JsonCursor;
import com.telvonia.ui.Dialogs;
import com.telvonia.util.AsyncHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvovo.android.easybrowser.C;
import org.galvovo.android.easybrowser.DownloadDelegate;
import org.galvovo.android.easybrowser.R;
import org.galvovo.android.easybrowser.ui.HasProgress;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZipItemsListFragment extends ListFragment implements
  LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Column name read by the row binder and by every selection scan.
   */
  private static final String _CHECKBOX  = "_checkbox";
  /**
   * The queue as JSON, parsed from the jsonq extra; it stays null if that extra is missing or
   * cannot be parsed. The delete, move and rename tasks all read it.
   */
  JSONObject                  q;

  /**
   * Created in onCreateView, which runs before onActivityCreated attaches it to the list.
   */
  SimpleCursorAdapter         adapter    = null;

  /**
   * Casts the host activity, so a host that does not implement HasProgress makes this throw
   * ClassCastException.
   */
  public HasProgress getProgressActivity() {
    return (HasProgress) getActivity();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // updateUI hides this progress once the load finishes.
    getProgressActivity().showProgress("Loading Queue details...");
    // args is the bundle onCreateView passed to initLoader, so it carries qname.
    return new ZipItemsCursorLoader(getActivity(), args.getString("qname"));
  }

  @Override
  public void onLoadFinished(Loader<Cursor> l, Cursor c) {
    // updateUI then hides the loading progress and shows the current queue name as the subtitle.
    adapter.swapCursor(c);
    updateUI();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> l) {
    // Drops the adapter's reference to the loader's cursor.
    adapter.swapCursor(null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setHasOptionsMenu(true);

    // A long press on a row opens the item menu built in onCreateContextMenu.
    registerForContextMenu (getListView ());

    setListAdapter(adapter);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // The default ListFragment view is kept; only the adapter and loader are set up here.
    View v = super.onCreateView(inflater, container, savedInstanceState);

    // from and to pair by index: the check flag goes to the checkbox, filename to the first line
    // and group to the second, which the view binder expands into a description.
    String[] from = { _CHECKBOX, "filename",
      "group" };
    int[] to = { R.id.checkbox, android.R.id.text1,
      android.R.id.text2 };

    // Starts with no cursor, which onLoadFinished supplies; flags 0 turns off automatic requery.
    adapter = new SimpleCursorAdapter(getActivity(),
        R.layout.zipmanager_qitem, null, from, to, 0);

    // Falls back to the activity's intent extras when the fragment has no arguments or they lack
    // qname; b is then used without a null check, so those extras must exist.
    Bundle b = getArguments();
    if (null == b) {
      b = getActivity().getIntent().getExtras();
    }

    if (!b.containsKey("qname")) {
      b = getActivity().getIntent().getExtras();
    }

    // A parse failure only prints the stack trace and leaves q unset.
    if (b.containsKey("jsonq")) {
      try {
        q = new JSONObject(b.getString("jsonq"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    final CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView,
          boolean isChecked) {
        // The tag is the row's JSONObject attached by the view binder, so a toggle writes 1 or 0
        // into that object.
        JSONObject jo = (JSONObject) buttonView.getTag();
        if (null != jo) {
          try {
            jo.put(_CHECKBOX, (isChecked ? 1 : 0));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    };

    adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

      @Override
      public boolean setViewValue(View view, Cursor cursor,
          int columnIndex) {
        // True tells SimpleCursorAdapter the view is bound; false makes it apply its default text
        // binding.
        boolean rc = true;

        if (_CHECKBOX.equals(cursor.getColumnName(columnIndex))) {

          CheckBox cb = (CheckBox) view;
          cb.setTag(JsonCursor.getJSONObject(cursor));

          // The tag is set before the listener and setChecked, so any callback from setChecked on
          // a reused checkbox writes to the current row, not the previous one.
          cb.setOnCheckedChangeListener(changeListener);

          int val = cursor.getInt(columnIndex);
          // Any value other than 1 shows the box unchecked.
          cb.setChecked(val == 1 ? true : false);
        } else if ("group".equals(cursor
            .getColumnName(columnIndex))) {

          try {
            TextView tv = (TextView) view;

            // Fills the zm_qitem_desc format string with fsize, expires and group, in that order.
            String s = getString(
                R.string.zm_qitem_desc, cursor.getString(cursor.getColumnIndex("fsize")), cursor.getString(cursor.getColumnIndex("expires")), cursor.getString(cursor.getColumnIndex("group")));

            tv.setText(s);
          } catch (Throwable t) {
            // Leaves the failure visible in the log without stopping the row from binding.
            t.printStackTrace();
            // let the adapter bind the raw value instead
            rc = false;
          }
        } else {
          // Other columns, such as filename, keep the adapter's default text binding.
          rc = false;
        }

        return rc;
      }
    });

    // Loader id 0; b supplies the qname read in onCreateLoader.
    getLoaderManager().initLoader(0, b, this);

    return v;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
     super.onCreateContextMenu(menu, v, menuInfo);
 
     AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
 
     Cursor c = (Cursor)adapter.getItem(info.position);
     JSONObject jo = JsonCursor.getJSONObject(c);
     // A long press also checks the pressed row, so the menu action includes it along with any
     // rows already checked.
     selectItem(jo);

     MenuInflater inflater = getActivity().getMenuInflater();
     inflater.inflate(R.menu.zipmanager_item_context_menu, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;

    // Each action takes the cursor through the pressed position, but the action methods scan every
    // row, so they work on all checked items, not only the pressed one.
    if (item.getItemId() == R.id.menu_download_selected) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
 
      Cursor c = (Cursor)adapter.getItem(info.position);
      downloadItems(c);

      handled = true;
    } else if (item.getItemId() == R.id.menu_move_to_q_selected) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

      Cursor c = (Cursor)adapter.getItem(info.position);
      moveToQueue(c);

      handled = true;
    } else if (item.getItemId() == R.id.menu_delete_selected) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

      Cursor c = (Cursor)adapter.getItem(info.position);
      deleteItems(c);

      handled = true;
    } else {
      Log.i("EasyBrowser", "ITEM: " + item.getTitle());

      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Collects item_name mapped to item_value for each row flagged 1, leaving the cursor on the last
   * row. The LinkedHashMap keeps row order, and a repeated item_name keeps only the last value.
   */
  private Map<String,String> getSelectedItems(Cursor c) {
    Map<String,String> items = new LinkedHashMap<String,String>();
    int s = c.getCount();
    for (int i = 0; i < s; i++) {
      c.moveToPosition(i);
      if (c.getInt(c.getColumnIndex(_CHECKBOX)) == 1) {
        items.put(c.getString(c.getColumnIndex("item_name")), c.getString(c.getColumnIndex("item_value")));
      }
    }

    return items;
  }

  private void selectItem(JSONObject jo) {
    try {
      jo.put(_CHECKBOX, 1);
      // Rebinds the rows so the checkbox shows the new flag.
      adapter.notifyDataSetChanged();
    } catch(JSONException e) {
      e.printStackTrace();
    }
  }

  private void deleteItems(Cursor c) {

    final Map<String,String> items = getSelectedItems(c);

    // When no row is checked nothing runs in the background; the toast is the only feedback.
    if(0 == items.size()) {
      Toast.makeText(getActivity(), "Nothing selected", Toast.LENGTH_LONG).show();
    } else {
      ZipAsyncTask t = new ZipAsyncTask() {
        @Override
        protected JSONArray runInBackground() throws IOException {
          // The returned array replaces the list in onPostExecute; null is reported as a failure.
          return ZipManagerController.deleteQueueItems(q.optString("qname"), items);
        }
      };
      t.execute((Void)null);
    }
  }

  private void moveToQueue(Cursor c) {

    final Map<String,String> items = getSelectedItems(c);

    if(0 == items.size()) {
      Toast.makeText(getActivity(), "Nothing selected", Toast.LENGTH_LONG).show();
    } else {
      // The choices come from the last known queue names and are shown by their desc column.
      JSONArray qs = ZipManagerController.getLastKnownQueueNames();

      JsonCursor cursor = new JsonCursor(qs, new String[] { "_id", "qname", "desc" });

      Dialogs.choose(getActivity(), cursor, "desc", getString(R.string.dialog_move_to_q), new AsyncHandler<Cursor>() {
        @Override
        public void onSuccess(final Cursor t) {
          ZipAsyncTask task = new ZipAsyncTask() {
            @Override
            protected JSONArray runInBackground() throws IOException {
              return ZipManagerController.moveItemsToQueue(q, t.getString(t.getColumnIndex("qname")), items);
            }
          };
          task.execute((Void)null);
        }

        @Override
        public void onFailure(Throwable t) {
        }
      });
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.zipmanager_item_fragment_menu, menu);
  }

  /**
   * Hides the progress and, when ZipManagerController has a current queue name, shows it as the
   * action bar subtitle; the host must be an AppCompatActivity with a support action bar.
   */
  public void updateUI() {
    getProgressActivity().hideProgress();
    if (null != ZipManagerController.currentQName) {
      ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      actionBar.setSubtitle(ZipManagerController.currentQName);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean rc = false;

    // With an empty list every item but rename returns false, even ones not handled here.
    // getItem(0) only supplies the cursor, since the actions scan all rows.
    if (adapter.getCount() != 0 || item.getItemId() == R.id.menu_rename_q) {
      Cursor c = (Cursor) adapter.getItem(0);

      if (item.getItemId() == R.id.menu_delete) {
        deleteItems(c);
        rc = true;
      } else if (item.getItemId() == R.id.menu_move_to_q) {
        moveToQueue(c);
        rc = true;
      } else if (item.getItemId() == R.id.menu_download) {
        downloadItems(c);
        rc = true;
      } else if (item.getItemId() == R.id.menu_rename_q) {
        renameQ();
        rc = true;
      } else {
        rc = super.onOptionsItemSelected(item);
      }
    }

    return rc;
  }

  /**
   * Builds one download entry for each checked row, named after the last path segment of
   * download_url and typed Unknown. Example: a download_url ending in files/a.zip gives the name
   * a.zip.
   */
  private void downloadItems(Cursor c) {
    int s = c.getCount();

    List<DownloadDelegate.DownloadItem> items = new ArrayList<DownloadDelegate.DownloadItem>();

    for (int i = 0; i < s; i++) {
      c.moveToPosition(i);

      if (c.getInt(c.getColumnIndex(_CHECKBOX)) == 1) {
        DownloadDelegate.DownloadItem item = new DownloadDelegate.DownloadItem();
        item.url  = c.getString (c.getColumnIndex("download_url"));
        item.name = new File(c.getString(c.getColumnIndex("download_url"))).getName();
        item.type = "Unknown";
        items.add(item);
      }
    }

    if(0 == items.size()) {
      Toast.makeText(getActivity(), "Nothing selected", Toast.LENGTH_LONG).show();
    } else {
      // The host activity must implement HandleMultiSelectDownloadV2, or this cast throws.
      DownloadDelegate.HandleMultiSelectDownloadV2 host = (DownloadDelegate.HandleMultiSelectDownloadV2)getActivity();
      host.downloadSelectedTo(items, true);
    }
  }

  private void renameQ() {
    // The dialog starts with the current queue name filled in; an empty answer does nothing.
    Dialogs.input(getActivity(), "Rename", "Enter a new name for the Queue", ZipManagerController.currentQName, new AsyncHandler<String>() {
      @Override
      public void onSuccess(final String t) {
        if(!TextUtils.isEmpty(t)) {
          ZipAsyncTask task = new ZipAsyncTask() {
            @Override
            protected JSONArray runInBackground() throws IOException {
              return ZipManagerController.renameQueue(q, t);
            }
    
            @Override
            protected void onPostExecute(JSONArray result) {
              super.onPostExecute(result);
              if (getActivity() == null) {
                return;
              }
    
              if(null != result) {
                Cursor c = new JsonCursor(result, C.ez_zipitem.ALL_COLUMNS);
                adapter.swapCursor(c);
    
                if(getActivity() instanceof ZipManagerActivity) {
                  ((ZipManagerActivity)getActivity()).notifyListChanged();
                }
    
                updateUI();
              } else {
                Toast.makeText(getActivity(), "Operation failed!", Toast.LENGTH_LONG).show();
              }
            }
          };
          task.execute((Void)null);
        }
      }

      @Override
      public void onFailure(Throwable t) {
      }
    });
  }

  /**
   * Base for the list's background actions: onPreExecute shows progress, the subclass's
   * runInBackground does the work off the main thread, and onPostExecute hides the progress and
   * swaps in the returned items.
   */
  public abstract class ZipAsyncTask extends
      AsyncTask<Void, Void, JSONArray> {

    @Override
    protected JSONArray doInBackground(Void... params) {
      JSONArray rc = null;
      try {
        rc = runInBackground();
      } catch (Throwable e) {
        e.printStackTrace();
      }
      return rc;
    }

    protected abstract JSONArray runInBackground() throws IOException;

    @Override
    protected void onPostExecute(JSONArray result) {
      super.onPostExecute(result);
      // The user left the screen while the task ran.
      if (getActivity() == null) {
        return;
      }

      // Progress is hidden whether the action succeeded or not.
      updateUI();

      if(null != result) {
        // The returned array becomes the adapter's new cursor, with the same columns the loader
        // uses.
        Cursor c = new JsonCursor(result, C.ez_zipitem.ALL_COLUMNS);
        adapter.swapCursor(c);

        // Only a ZipManagerActivity host is told that the list changed.
        if(getActivity() instanceof ZipManagerActivity) {
          ((ZipManagerActivity)getActivity()).notifyListChanged();
        }

      } else {
        Toast.makeText(getActivity(), "Operation failed!", Toast.LENGTH_LONG).show();
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      getProgressActivity().showProgress("Updating Items...");
    }
  }
}
