/*
 * Builds the download settings screen from an XML resource and keeps two preference titles showing
 * their current values: the thread count and the non-WiFi size limit. It also disables the size
 * limit while WiFi-only downloading is on. Starting titles and the enabled state are read from
 * DownloadApplication settings, and change listeners keep them in step afterwards. A change to the
 * thread count is also sent to DownloadService, so its pool is rebuilt at once.
 */
package com.telvonia.download;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import org.galvovo.android.easybrowser.R;
import org.galvovo.android.easybrowser.util.NumberUtil;

public class DownloadPreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The resource must be loaded first, or each findPreference below finds nothing and its
		// block is skipped.
		addPreferencesFromResource(R.xml.dl_preferences);
		
		Preference pref;
		
		pref = findPreference("download_threads");
		if ( pref != null )
		{
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) 
				{
					updateDownloadThreadsTitle(preference, NumberUtil.toInt(String.valueOf(newValue), 1));
					// Sent to the service now rather than on its next start, so the new thread
					// count applies to the downloads already queued.
					updateRunningThreads(newValue);
					
					// Returning true lets the preference store the value; the listener runs before
					// it is saved, so the title is set from newValue, not from settings.
					return true;
				}
			});
			
			// The listener fires only on change, so the first title comes from the stored setting.
			updateDownloadThreadsTitle(pref, DownloadApplication.get().getDownloadTasks());
		}
		
		pref = findPreference("download_non_wifi_max_size_mb");
		if ( pref != null )
		{
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) 
				{
					updateDownloadMaxSizeTitle(preference, NumberUtil.toInt(String.valueOf(newValue), 0));
					return true;
				}
			});
			
			updateDownloadMaxSizeTitle(pref, DownloadApplication.get().getDownloadMaxFileSize());
		}
		
		pref = findPreference("download_over_wifi");
		if ( pref != null )
		{
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					updateUI(((Boolean)newValue).booleanValue());
					return true;
				}
			});
		}
		
		// Runs even when the WiFi preference is missing, so on open the size preference's enabled
		// state matches the stored setting.
		updateUI(DownloadApplication.get().isDownloadOverWifiOnlyEnabled());
	}
	
	private void updateRunningThreads(Object newValue) 
	{
		int i = NumberUtil.toInt(String.valueOf(newValue), 1);
		
		Intent dl = new Intent(this, DownloadService.class);
		dl.putExtra(DownloadService.IntentArgs.RECONFIGURE_THREADS, i);
		dl.setAction(DownloadService.IntentArgs.ACTION_RECONFIGURE);
		// If the service is not running, it is created first, builds a pool from settings in
		// onCreate, and then rebuilds it with this extra.
		startService(dl);
		
	}

	private void updateUI(boolean wifi_only)
	{
		Preference pref = findPreference("download_non_wifi_max_size_mb");
		if ( pref != null )
		{
			// The size limit only applies to non-WiFi downloads, so it is greyed out while
			// WiFi-only is on.
			pref.setEnabled(! wifi_only);
		}
	}
	
	private void updateDownloadThreadsTitle(Preference pref, int value)
	{
		pref.setTitle("Download Tasks: " + String.valueOf(value));
	}
	
	private void updateDownloadMaxSizeTitle(Preference pref, int value)
	{
		// A value of 0 shows as None rather than 0 Mb.
		if ( value == 0 )
		{
			pref.setTitle("Non WiFi Max File Size: None");
		}
		else
		{
			pref.setTitle("Non WiFi Max File Size: " + String.valueOf(value) + " Mb");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;
		
		// The home (up) button just finishes the activity.
		if ( item.getItemId() == android.R.id.home )
		{
			finish();
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
}
