/*
 * Wraps an activity and returns its Application cast to T. The cast is unchecked, so a wrong T
 * only fails where the caller uses the result.
 */
package com.telvonia.util;

import android.app.Activity;

public class ApplicationHolder <T>{

	private Activity context = null;
	public ApplicationHolder(Activity context){
		this.context = context;
	}
	
	@SuppressWarnings("unchecked")
	public T getApplication() {
		return (T)this.context.getApplication();
	}
}
