/*
 * Asks for a title and saves the search URL passed to the factory as a row in the local
 * saved_searches table, keyed by label. The URL travels in the fragment arguments, so the dialog
 * must be created through newSaveSearchDialog. An empty title is refused with a not-saved message
 * and nothing is written. A failure while loading, adding or saving shows the same message.
 */
package org.galvovo.android.easybrowser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import java.util.Date;

import org.galvovo.android.easybrowser.util.JSONTable;
import org.galvovo.android.easybrowser.util.StringUtil;
import org.galvovo.android.easybrowser.util.ToastUtil;
import org.json.JSONObject;

public class SaveSearchDialogFragment extends DialogFragment {
	private static final String SEARCH_URL = "search_url";
	
	public static SaveSearchDialogFragment newSaveSearchDialog(String url) {
		Bundle b = new Bundle();
		b.putString(SEARCH_URL, url);
		
		SaveSearchDialogFragment f = new SaveSearchDialogFragment();
		f.setArguments(b);
		return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle state) {
		final EditText input = new EditText(getActivity());
		return new AlertDialog.Builder(getActivity())
        .setTitle("Save Search")
        .setMessage("Enter Search Title")
        .setView(input)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {
    			String label = input.getText().toString();
    			if(!StringUtil.isEmpty(label)) { 
    				SaveSearchDialogFragment.this.saveSearch(label);
    			} else { 
    				ToastUtil.message(getActivity(), R.string.msg_search_not_saved);
    			}
    		}
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) { 
    			dismiss();
    		}
        }).create();
	}

	private void saveSearch(String label) {
		if(StringUtil.isEmpty(label)) { 
			label = "New Search " + new Date(System.currentTimeMillis()).toLocaleString();
		}
		
		String search_url = this.getArguments().getString(SEARCH_URL);
		try { 
			// Load, add and save run in this order inside one try block. Any exception among them
			// skips the saved message and the dismiss, and shows the not-saved message instead.
			JSONTable db = new JSONTable("saved_searches", "label");
			db.load();
			JSONObject jo = new JSONObject();
			jo.put("label", label);
			jo.put("url", search_url);
			db.add(jo);
			db.save();
			ToastUtil.message(getActivity(), R.string.msg_search_saved);
			this.dismiss();
		} catch (Exception e) { 
			ToastUtil.message(getActivity(), R.string.msg_search_not_saved);
		}
	}
}
