/*
 * Finds a view by id on first use and caches it, searching a parent view if one is set, otherwise
 * an Activity. Only the id survives serialization, so setParent or setContext must be called again
 * before getView.
 */
package com.telvonia.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.io.Serializable;

public class Field<T extends View> implements Serializable {

	private static final long serialVersionUID = 1L;

	protected transient Context context; 
	protected int fieldId;
	protected transient View parent;
	protected transient T view = null;

	public Field(int id) {
		fieldId = id;
	}
	
	public void setView(T view) {
		this.view = view;
	}
	
	@SuppressWarnings("unchecked")
	public T getView() {
		// Both sources are transient, so a freshly deserialized Field lands here.
		if (this.parent == null && this.context == null) {
			throw new RuntimeException("You forgot to call setParent() or setContext() on field");
		}
		
		// The cached view is reused until setParent or setContext clears it.
		if (view == null) {
			if (this.parent != null) {
				view = (T)parent.findViewById(fieldId);
			} else {

				// A Context that is not an Activity has no view tree to search.
				if (this.context instanceof Activity) {
					view = (T)(((Activity)context).findViewById(fieldId));
				} else {
					throw new RuntimeException("Misconfigured Field, make sure setParent() or setContext() has been called");
				}
			}
		}
		return view;
	}
	
	public void setParent(Context context, View parent) {
		this.parent = parent;
		this.context = context;
		this.view = null;
	}
	
	public void setContext(Activity context) {
		this.parent = null;
		this.context = context;
		this.view = null;
	}

}
