/*
 * Linear lookups over object arrays, used to map a key to its label in parallel key and label
 * arrays.
 */
package com.telvonia.util;

public class ArrayUtils {

	/**
	 * Returns the first index whose element equals find, or -1. Null elements are skipped, so
	 * searching for null always gives -1.
	 */
	public static int indexOf(Object[] arr, Object find)
	{
		int idx = -1;
		for(int i =0; i < arr.length; i++)
		{
			if(arr[i] != null && arr[i].equals(find)) {
				idx = i;
				break;
			}
		}
		
		return idx;
	}
	
	
	/**
	 * keys and labels must be in the same order. An absent key gives null.
	 */
	protected static CharSequence getLabelFromAndroidArray(String[] keys, String[] labels, String key) {
		
		int pos = indexOf(keys, key);
		return pos != -1 ? labels[pos] : null;
	}
	
}
