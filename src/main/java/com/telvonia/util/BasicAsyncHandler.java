/*
 * Base async handler whose failure callback only logs a warning, leaving onSuccess to subclasses.
 */
package com.telvonia.util;

import android.util.Log;

public abstract class BasicAsyncHandler<T> implements AsyncHandler<T> {

	@Override
	public void onFailure(Throwable t) {
		Log.w("AEALIB", "Reply Failed", t);
	}

}
