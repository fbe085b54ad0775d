package com.telvonia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * One id for this install. It is made once, from ANDROID_ID when the device has one, and kept in
 * its own preferences file, so every later run gets the same UUID.
 */
public class DeviceUUIDFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	private static UUID uuid;

	public DeviceUUIDFactory(Context context) {
		synchronized (DeviceUUIDFactory.class) {
			if (uuid == null) {
				SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
				String id = prefs.getString(PREFS_DEVICE_ID, null);
				if (id != null) {
					uuid = UUID.fromString(id);
				} else {
					String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					uuid = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes()) : UUID.randomUUID();
					prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
				}
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
