/*
 * Single-method callback that receives a value of type T.
 */
package com.telvonia.util;

public interface ValueHandler <T>{

	public void OnValueReceived(T val);
}
