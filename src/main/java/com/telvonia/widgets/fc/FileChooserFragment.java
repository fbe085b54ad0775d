/*
 * Shows a dialog that browses folders and hands a chosen File to a SelectionHandler. newInstance
 * stores the start path, title and display option as arguments, defaulting to the external storage
 * root, "Select" and FilesAndFolders. onCreate copies the path and title into fields, and
 * onActivityCreated attaches the adapter and starts the first loader. Row taps, the back button,
 * the Back key and folder creation all go through loadItems, which changes mPath and starts a
 * fresh loader; onLoadFinished then fills the adapter, toggles the empty label and shows the path.
 * Long-press and the select button dismiss the dialog and pass a File to the handler.
 */
package com.telvonia.widgets.fc;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telvonia.ui.Dialogs;
import com.telvonia.util.AsyncHandler;
import com.telvonia.util.ToastUtil;

import java.io.File;
import java.util.List;

import org.galvovo.android.easybrowser.R;

public class FileChooserFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<File>> {

	/**
	 * Read once when the class loads and used as the default start folder.
	 */
	public static final String EXTERNAL_BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String PATH = "path";
	public static final String TITLE = "title";
	public static final String DISPLAY_OPTIONS = "displayoptions";

	private FileListAdapter mAdapter;
	/**
	 * Raised before each navigation so initLoader always sees a new id. LoaderManager returns the
	 * existing loader for a reused id without calling onCreateLoader, so the folder would not
	 * reload. The first load uses 0, the next uses 1, and so on.
	 */
	private int LOADER_ID = 0;
	private ListView list;
	private String mPath;
	private TextView currentPath = null;
	/**
	 * Holds the most recently made loader so the next onCreateLoader can abandon it before
	 * replacing it.
	 */
	private Loader lastLoader = null;
	private CharSequence dialogTitle = null;
	/**
	 * Set only by the one-argument constructor; when it is null, selecting just closes the dialog.
	 */
	private SelectionHandler fileSelectionHandler = null;
	private TextView emptyList = null;
	
	/**
	 * Stored in the arguments by name and parsed back with valueOf in onCreateLoader.
	 */
	public enum DisplayOption { Files, Folders, FilesAndFolders };
	
	public static interface SelectionHandler {
		public void onFileSelected(File f);
	}

	/**
	 * A null or empty path or title falls back to a default, and a null option becomes
	 * FilesAndFolders, so the arguments always hold all three keys.
	 */
	public static FileChooserFragment newInstance(String path, String title, DisplayOption displayOptions, SelectionHandler handler ) {
		FileChooserFragment f = new FileChooserFragment(handler);
		Bundle args = new Bundle();
		args.putString(PATH, (TextUtils.isEmpty(path) ? EXTERNAL_BASE_PATH : path));
		args.putString(TITLE, (TextUtils.isEmpty(title) ? "Select" : title));
		args.putString(DISPLAY_OPTIONS, ( displayOptions == null ? DisplayOption.FilesAndFolders : displayOptions ).name());
		f.setArguments(args);
		return f;
	}

	/**
	 * Suppresses Lint's ValidFragment check, which flags fragment constructors that take
	 * arguments.
	 */
	@SuppressLint("ValidFragment")
	public FileChooserFragment(SelectionHandler handler) {
		this.fileSelectionHandler = handler;
	}
	
	/**
	 * Used when the system recreates the fragment; fileSelectionHandler then stays null.
	 */
	public FileChooserFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here but attached to the list only in onActivityCreated, once the view exists.
		mAdapter = new FileListAdapter(getActivity());

		// Without arguments, the same defaults as newInstance apply.
		if (getArguments() != null) {
			setPath(getArguments().getString(PATH));
			dialogTitle = getArguments().getString(TITLE);
		} else {
			setPath(EXTERNAL_BASE_PATH);
			dialogTitle = "Select";
		}
	}

	private void setPath(String path) {
		mPath = TextUtils.isEmpty(path) ? Environment.getExternalStorageDirectory().getAbsolutePath() : path;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.chooser, container, false);

		list = (ListView) v.findViewById(android.R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileChooserFragment.this.onListItemClick((ListView) parent, view, position, id);
			}
		});
		// A long-press selects the row's File instead of opening it; returning true keeps a normal
		// click from also firing.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				FileListAdapter listadapter = (FileListAdapter) parent.getAdapter();
				if (listadapter != null) {
					File d = (File) listadapter.getItem(position);
					select(d);
				}
				return true;
			}
		});

		ImageButton backBtn = (ImageButton) v.findViewById(R.id.chooser_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		ImageButton newBtn = (ImageButton) v.findViewById(R.id.chooser_new);
		newBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				newFolder();
			}
		});

		ImageButton selBtn = (ImageButton) v.findViewById(R.id.chooser_select);
		selBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Selects the folder currently shown.
				select(new File(mPath));
			}
		});

		emptyList = (TextView) v.findViewById(android.R.id.empty);
		currentPath = (TextView) v.findViewById(R.id.chooser_path);
		return v;
	}

	private void select(File file) {
		// Closes the dialog first, then notifies the handler if there is one.
		dismiss();
		if ( fileSelectionHandler != null ) {
			fileSelectionHandler.onFileSelected(file);	
		}
	}

	private void newFolder() {
		Dialogs.input(getActivity(), "New Folder", "Enter Folder Name", new AsyncHandler<String>() {
			@Override
			public void onSuccess(String result) {
				File f = new File(mPath, result);
				// A missing path is created along with its parents. If a plain file has that name,
				// mkdirs fails and the failure message is shown. An existing folder skips straight
				// to loading.
				if ( ! f.exists() || f.isFile() ) {
					boolean succeeded = f.mkdirs();
					if ( ! succeeded ) {
						Dialogs.message(getActivity(), "Failed", "Unable to create directory " + result);
						return;
					}
				}
				
				// Opens the folder that was just made or already existed.
				if ( f.exists() && f.isDirectory() ) {
					// load this item
					loadItems(f.getAbsolutePath());
				}				
			}
			// A cancelled or failed input prompt does nothing.
			@Override public void onFailure(Throwable t) {}
		});
	}

	private void goBack() {
		File f = new File(mPath);
		f = f.getParentFile();
		// getParentFile is null at the root, for example for "/", so a toast is shown instead.
		if (f == null ) {
			ToastUtil.showShort(getActivity(), "Already at the top folder");
		}
		else {
			loadItems(f.getAbsolutePath());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Routes the Back key to onBackPressed; when that returns false, the key falls through to
		// the dialog's own handling.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		            return onBackPressed();
		        }
		        return false;
		    }
		});		
		list.setAdapter(mAdapter);
		// The first load uses id 0; the folder comes from mPath, not from the bundle.
		getLoaderManager().initLoader(LOADER_ID, getArguments(), this);
		super.onActivityCreated(savedInstanceState);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		FileListAdapter listadapter = (FileListAdapter) l.getAdapter();
		if (listadapter != null) {
			File d = (File) listadapter.getItem(position);
			// The row's absolute path becomes the new mPath, whether the row is a folder or a
			// file.
			loadItems(d.getAbsolutePath());
		}
	}

	private void loadItems(String path) {
		Log.i("EasyBrowser", "Loading Item: " + path);
		setPath(path);
		// The pre-increment gives each navigation a new id; for example, after the initial 0, the
		// first tap uses 1.
		getLoaderManager().initLoader(++LOADER_ID, getArguments(), this);
	}

	@Override
	public Loader<List<File>> onCreateLoader(int id, Bundle bundle) {
		// Marks the superseded loader as abandoned before a new one replaces it.
		if (lastLoader != null)
			lastLoader.abandon();
		Log.d("EasyBrowser", "Created Loader for: " + id + "; " + mPath);
		
		String option = null;
		DisplayOption doption = null;
		// doption stays null when there are no arguments. Otherwise the stored name is turned back
		// into the enum, and valueOf throws on a name that is not a DisplayOption constant.
		if ( getArguments() != null ) {
			option = getArguments().getString(DISPLAY_OPTIONS);
			if ( option != null ) {
				doption = DisplayOption.valueOf(option);
			}
		}
		
		lastLoader = new FileLoader(getActivity(), mPath, doption , false);
		return lastLoader;
	}

	@Override
	public void onLoadFinished(Loader<List<File>> loader, List<File> data) {
		// Null or empty data shows "No Items", but the adapter is still given the data.
		if ( data == null || data.size() == 0 ) {
			showEmptyList();
		}
		else {
			hideEmptyList();
		}
		mAdapter.setListItems(data);
		updatePathDisplay();
	}

	private void updatePathDisplay() {
		// The title and path label are refreshed after every load so they track mPath.
		getDialog().setTitle(dialogTitle);
		if (currentPath != null)
			currentPath.setText(mPath);
	}

	@Override
	public void onLoaderReset(Loader<List<File>> loader) {
		// A reset empties the list and shows the empty label.
		mAdapter.clear();
		showEmptyList();
	}
	
	private void hideEmptyList() {
		emptyList.setVisibility(View.GONE);
	}
	private void showEmptyList() {
		emptyList.setVisibility(View.VISIBLE);
		emptyList.setText("No Items");
	}
	
	/**
	 * Navigates to the parent folder when the chooser is visible.
	 * 
	 * @return <code>true</code> if the back button was consumed, <code>false</code> otherwise
	 */
	public boolean onBackPressed() {
		boolean consumed = false;
		Log.d("EasyBrowser", "back pressed");
		// Acts only while the fragment is visible. At the root the parent is null, so false is
		// returned and the key is not consumed.
		if ( getUserVisibleHint() ) {
			File f = new File(mPath);
			f = f.getParentFile();
			if ( f != null ) {
				consumed = true;
				loadItems(f.getAbsolutePath());
			}
		}
		return consumed;
	}

}
