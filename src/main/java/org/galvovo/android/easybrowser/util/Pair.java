package org.galvovo.android.easybrowser.util;

/**
 * Two values; the fields stay public and writable, ParseUtils assigns them.
 */
public class Pair<F, S> {
	public F first;
	public S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
