/*
 * Wraps one SharedPreferences key and its default behind typed getters and setters. Each setter
 * opens an editor, writes one value and commits it synchronously. The preferences handle is
 * transient, so after deserialization setPreferences must be called before any get or set.
 */
package com.telvonia.ui;

import android.content.SharedPreferences;

import java.io.Serializable;

public class AEAPreference implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; every getter and setter dereferences it.
	 */
	protected transient SharedPreferences preferences; 
	protected String id;
	/**
	 * Getters cast this to the boxed type they read, so a mismatched type throws
	 * ClassCastException, and a null default makes the numeric and boolean getters fail on
	 * unboxing.
	 */
	protected Object defaultValue;
	
	public AEAPreference(SharedPreferences prefs, String id, Object defValue) {
		this(id, defValue);
		setPreferences(prefs);
	}
	
	public AEAPreference(String id, Object defValue) {
		this.id = id;
		this.defaultValue = defValue;
	}
	
	public void setPreferences(SharedPreferences prefs) {
		preferences = prefs;
	}
	
	public int getInt() {
		return preferences.getInt(id, (Integer)defaultValue);
	}
	
	public float getFloat() {
		return preferences.getFloat(id, (Float)defaultValue);
	}
	
	public long getLong() {
		return preferences.getLong(id, (Long)defaultValue);
	}
	
	public String get() {
		return preferences.getString(id, (String)defaultValue);
	}

	public void set(String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(id, value);
		editor.commit();
	}
	
	public void setInt(int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(id, value);
		editor.commit();
	}
	
	public void setLong(long value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(id, value);
		editor.commit();
	}
	
	public void setFloat(float value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat(id, value);
		editor.commit();
	}
	
	public boolean getBoolean() {
		return preferences.getBoolean(id, (Boolean)defaultValue);
	}
	
	public void setBoolean(boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(id, value);
		editor.commit();
	}
}
