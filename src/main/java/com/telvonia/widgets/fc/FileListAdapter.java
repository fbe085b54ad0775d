package com.telvonia.widgets.fc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of files by name; folders end in "/".
 */
public class FileListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final List<File> items = new ArrayList<File>();

	public FileListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setListItems(List<File> data) {
		items.clear();
		if (data != null) {
			items.addAll(data);
		}
		notifyDataSetChanged();
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		File f = items.get(position);
		tv.setText(f.isDirectory() ? f.getName() + "/" : f.getName());
		return tv;
	}
}
