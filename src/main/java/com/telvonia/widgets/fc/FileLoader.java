package com.telvonia.widgets.fc;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists one folder off the UI thread: folders first, then files, each by name. The option picks
 * files, folders or both (null means both); hidden entries are left out unless asked for.
 */
public class FileLoader extends AsyncTaskLoader<List<File>> {
	/** Folders before files, each by name. */
	public static final Comparator<File> FOLDERS_FIRST = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			if (a.isDirectory() != b.isDirectory()) {
				return a.isDirectory() ? -1 : 1;
			}
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};

	private final String path;
	private final FileChooserFragment.DisplayOption option;
	private final boolean showHidden;
	private List<File> result;

	public FileLoader(Context context, String path, FileChooserFragment.DisplayOption option, boolean showHidden) {
		super(context);
		this.path = path;
		this.option = option;
		this.showHidden = showHidden;
	}

	@Override
	public List<File> loadInBackground() {
		List<File> out = new ArrayList<File>();
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File f : files) {
				if (!showHidden && f.getName().startsWith(".")) {
					continue;
				}
				if (option == FileChooserFragment.DisplayOption.Files && f.isDirectory()) {
					continue;
				}
				if (option == FileChooserFragment.DisplayOption.Folders && !f.isDirectory()) {
					continue;
				}
				out.add(f);
			}
		}
		Collections.sort(out, FOLDERS_FIRST);
		return out;
	}

	@Override
	public void deliverResult(List<File> data) {
		result = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (result != null) {
			deliverResult(result);
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
}
