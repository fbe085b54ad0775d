package com.telvonia.ui.dnd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose adapter is told when a row is picked up and where it is dropped.
 */
public class DragNDropListView extends ListView {

	public interface OnItemDragNDropListener {
		public void onItemDrag(ListView parent, View view, int position, long id);
		public void onItemDrop(ListView parent, View view, int startPosition, int endPosition, long id);
	}

	public DragNDropListView(Context context) {
		super(context);
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
