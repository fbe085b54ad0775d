/*
 * Shows a dialog that adds files, given as a list of hash strings, to a ZipManager queue.
 * newInstance packs the filename, extension and hashes into arguments. onCreateView shows the
 * joined name, prefills the editable queue name with it and fills a spinner with queue choices. OK
 * runs addToZipManager, which reads the client, name and chosen queue id on the UI thread and
 * sends them from an AsyncTask. Back on the UI thread, it closes the progress dialog, toasts the
 * outcome and dismisses.
 */
package org.galvovo.android.easybrowser;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.galvovo.android.easybrowser.util.StringUtil;
import org.galvovo.android.easybrowser.util.ToastUtil;

public class AddToZipManagerDialogFragment extends DialogFragment {

	/**
	 * One spinner choice: ArrayAdapter shows toString, which is the name, while id is the code
	 * sent with the request.
	 */
	private static class Item {
		public String id;
		public String name;
		public Item(String id, String name ) {
			this.id = id;
			this.name = name;
		}
		public String toString() { return name; }
	}
	/**
	 * Built once per class load and shared by every instance; the ids run "E", "N", "1" to "10",
	 * then "Z".
	 */
	private static List<Item> spinnerData;
	static {
		spinnerData = new ArrayList<Item>();
		spinnerData.add(new Item("E", "Next Empty"));
		spinnerData.add(new Item("N", "Next Unlocked"));
		spinnerData.add(new Item("1", "1 -- Empty? --"));
		spinnerData.add(new Item("2", "2 -- Empty? --"));
		spinnerData.add(new Item("3", "3 -- Empty? --"));
		spinnerData.add(new Item("4", "4 -- Empty? --"));
		spinnerData.add(new Item("5", "5 -- Empty? --"));
		spinnerData.add(new Item("6", "6 -- Empty? --"));
		spinnerData.add(new Item("7", "7 -- Empty? --"));
		spinnerData.add(new Item("8", "8 -- Empty? --"));
		spinnerData.add(new Item("9", "9 -- Empty? --"));
		spinnerData.add(new Item("10", "10 -- Empty? --"));
		spinnerData.add(new Item("Z", "Unqueued Files"));
	}
	private List<String> hashes;
	private View view;
	private TextView item;
	private Spinner queue;
	private EditText qname;

	public AddToZipManagerDialogFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.title_add_to_zipmanager);
		Bundle args = getArguments();

		// Unchecked cast; newInstance always stores a Serializable List<String> under "hash".
		hashes = (List<String>) args.getSerializable("hash");
		view = inflater.inflate(R.layout.add_to_zipmanager_dialog_fragment, container, false);
		Button ok = (Button) view.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				addToZipManager();
			}});
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dismiss();
			}});
		
		item = (TextView) view.findViewById(R.id.field_filename);
		// The name and extension are joined with nothing between them, so any separator must
		// already be in fileext.
		item.setText(args.getString("filename") + args.getString("fileext"));
		qname = (EditText) view.findViewById(R.id.field_qname);
		qname.setText(args.getString("filename") + args.getString("fileext"));
		queue = (Spinner) view.findViewById(R.id.field_q);
		ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(getActivity(), android.R.layout.simple_spinner_item, spinnerData);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		queue.setAdapter(adapter);
		queue.setPromptId(R.string.title_select_q);
		// Defaults to the first choice, "Next Empty".
		queue.setSelection(0);
					
		return view;
	}

	protected void addToZipManager() {
		try {
			final ProgressDialog progress = ProgressDialog.show(getActivity(), "ZipManager", "Adding to ZipManager...");
			progress.show();
			// Read here on the UI thread; the task only sends them.
			final EasynewsClient client = ((EasyBrowserApp)getActivity().getApplication()).getEasynewsClient();
			final String name = qname.getText().toString();
			// For example, with the default selection this is "E".
			final String q = ((Item)queue.getSelectedItem()).id;
			
			AsyncTask<Void, Integer, Void> addZipManagerFiles = new AsyncTask<Void, Integer, Void>() {
				// Holds any exception from doInBackground so onPostExecute, which runs on the UI
				// thread, can report it.
				private Throwable err = null;
				@Override
				protected Void doInBackground(Void... params) {
					try {
						client.addToZipManager(hashes, name, q);
					}
					catch ( Exception e ) {
						this.err = e;
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// Any error while dismissing or toasting is swallowed, so this callback never
					// throws.
					try {
						dismissDialog(progress);
						if ( this.err == null ) {
							ToastUtil.longMmessage(getActivity(), R.string.msg_added_to_zipmanager);
						}
						else {
							ToastUtil.longMmessage(getActivity(), R.string.msg_failed_to_add_to_zipmanager);
							Log.w("EasyBrowser", "Failed to add to zip manager", this.err);
						}
						// The fragment closes after either outcome.
						dismiss();
					} catch (Throwable t) {
						// ignore
					}
				}
				
			};
			addZipManagerFiles.execute((Void)null);			
		}
		catch ( Throwable t ) {
			Log.w("EasyBrowser", "Failed while adding to zipmanager", t);
			ToastUtil.longMmessage(getActivity(), R.string.msg_failed_to_add_to_zipmanager);			
		}
		
	}

	private void dismissDialog(ProgressDialog d) {
		try { d.dismiss(); } 
		catch ( Throwable t) {}
	}
	
	public static AddToZipManagerDialogFragment newInstance(String filename, String fileext, List<String> hashes) {
		AddToZipManagerDialogFragment frag = new AddToZipManagerDialogFragment();
		Bundle args = new Bundle();
		args.putString("filename", StringUtil.nonNull(filename, "NoName"));
		args.putString("fileext", StringUtil.nonNull(fileext,  ""));
		// A Bundle takes only a Serializable, so other list types are copied into an ArrayList; a
		// null list fails in that copy.
		if ( hashes instanceof Serializable ) {
			args.putSerializable("hash", (Serializable)hashes);
		}
		else {
			args.putSerializable("hash", new ArrayList<String>(hashes));
		}
		frag.setArguments(args);
		return frag;
	}



}
