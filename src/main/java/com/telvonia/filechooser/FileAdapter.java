package com.telvonia.filechooser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvonia.widgets.fc.FileLoader;

import java.io.File;
import java.util.Arrays;

/**
 * The entries of one folder by name, folders first; folders end in "/".
 */
public class FileAdapter extends ArrayAdapter<File> {

	public FileAdapter(Context context, File[] files) {
		super(context, android.R.layout.simple_list_item_1);
		File[] sorted = files != null ? files.clone() : new File[0];
		Arrays.sort(sorted, FileLoader.FOLDERS_FIRST);
		addAll(sorted);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) super.getView(position, convertView, parent);
		File f = getItem(position);
		tv.setText(f.isDirectory() ? f.getName() + "/" : f.getName());
		return tv;
	}
}
