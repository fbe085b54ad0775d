/*
 * Callback pair for an asynchronous result: onSuccess receives the reply and onFailure the error.
 */
package com.telvonia.util;

public interface AsyncHandler <T> {
	public void onSuccess(T reply);
	public void onFailure(Throwable ex);
	
}
