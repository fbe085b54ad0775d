/*
 * Joins a list adapter with the drag-and-drop list listener callbacks and adds one int-returning
 * drag handler accessor.
 */
package com.telvonia.ui.dnd;

import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener {
    public int getDragHandler();
    
}
