/*
 * Callback for an asynchronous call: onSuccess with the result, onError with the failure.
 */
package org.galvovo.android.easybrowser;

public interface AsyncReply<T> {

	public void onSuccess(T result);
	public void onError( Throwable err );
	
}
