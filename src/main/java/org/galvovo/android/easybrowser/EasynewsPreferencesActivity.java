/*
 * Builds the settings screen from the preferences XML and wires its action entries: opening the
 * system app-details page, clearing caches after a confirmation, testing the stored login, buying
 * the unlocker, sending feedback email and picking download folders. Folder entries are set up by
 * updateLocationPreference, which starts FileChooserActivity with the entry's string resource id
 * as the request code. onActivityResult maps that code back to the preference key, stores the
 * returned path in shared preferences and refreshes the summary. Entries tied to the paid version
 * follow the application's unlock state.
 */
package org.galvovo.android.easybrowser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.telvonia.ui.Dialogs;
import com.telvonia.filechooser.FileChooserActivity;
import com.telvonia.filechooser.FileChooserFragment;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.galvovo.android.easybrowser.util.FileUtils;
import org.galvovo.android.easybrowser.util.HttpResponseException;
import org.galvovo.android.easybrowser.util.ToastUtil;

public class EasynewsPreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The preferences must be inflated before any findPreference call, and the listeners below
		// are attached without null checks, so each key used here must exist in the XML.
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.preferences_layout); 
		Preference manage = findPreference("prefs_manage_app");
		manage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showMyAppDetails();
				return true;
			}
		});
		Preference clearCaches = findPreference("prefs_clear_caches");
		clearCaches.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Caches are cleared only when Yes is pressed; No has a null listener and just
				// dismisses the dialog.
				new AlertDialog.Builder(EasynewsPreferencesActivity.this)
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setTitle(R.string.title_clear_caches)
			    .setMessage(R.string.msg_are_you_sure_clear_caches)
			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			        public void onClick(DialogInterface dialog, int which) {
			            clearCaches();
			        }

			    })
			    .setNegativeButton(android.R.string.no, null)
			    .show();
				return true;
			}
		});
		
		Preference saf = findPreference("pref_use_saf");
		// With pref_use_saf on, a folder summary shows only a stored path; otherwise it falls back
		// to the application's default directory for that media type.
		boolean useSaf = EasyBrowserApp.get().getPreferences().getBoolean("pref_use_saf", false);
		if (!useSaf) {
			// For example, with nothing stored under prefs_download_audio_dir, the summary shows
			// the absolute path of getAudioDownloadDir(). The resource id is the request code that
			// onActivityResult matches.
			updateLocationPreference("prefs_download_audio_dir", R.string.prefs_download_audio_dir, ((EasyBrowserApp)getApplication()).getAudioDownloadDir().getAbsolutePath());
			updateLocationPreference("prefs_download_video_dir", R.string.prefs_download_video_dir, ((EasyBrowserApp)getApplication()).getVideoDownloadDir().getAbsolutePath());
			updateLocationPreference("prefs_download_image_dir", R.string.prefs_download_image_dir, ((EasyBrowserApp)getApplication()).getImageDownloadDir().getAbsolutePath());
			updateLocationPreference("prefs_download_document_dir", R.string.prefs_download_document_dir, ((EasyBrowserApp)getApplication()).getDocumentDownloadDir().getAbsolutePath());
			updateLocationPreference("prefs_download_default_dir", R.string.prefs_download_default_dir, ((EasyBrowserApp)getApplication()).getDefaultDownloadDir().getAbsolutePath());
		} else {
			updateLocationPreference("prefs_download_audio_dir", R.string.prefs_download_audio_dir, null);
			updateLocationPreference("prefs_download_video_dir", R.string.prefs_download_video_dir, null);
			updateLocationPreference("prefs_download_image_dir", R.string.prefs_download_image_dir, null);
			updateLocationPreference("prefs_download_document_dir", R.string.prefs_download_document_dir, null);
			updateLocationPreference("prefs_download_default_dir", R.string.prefs_download_default_dir, null);
		}
		
		Preference testConnection = findPreference("prefs_test_connection");
		testConnection.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
			    SharedPreferences pref = ((EasyBrowserApp)getApplication()).getPreferences();

			    // Unset credentials read as empty strings and are passed to login unchanged.
			    String user = pref.getString("prefs_username", "");
			    String pass = pref.getString("prefs_password", "");

			    EasyBrowserApp.get().login(EasynewsPreferencesActivity.this, user, pass, new AsyncReply<Boolean>() {
			        @Override
                    public void onSuccess(Boolean reply) {
			            // A false reply means the login completed without an exception but did not
			            // succeed, so there is no message to show.
			            if (reply) {
			                ToastUtil.longMmessage(EasynewsPreferencesActivity.this, R.string.msg_username_ok);
			            } else {
			                ToastUtil.longMmessage(EasynewsPreferencesActivity.this, "Failed to login.  No message provided.");
			            }
                    }

                    @Override
                    public void onError(Throwable t) {
                        String msg = "NO MESSAGE";
                        // -99 marks an error with no HTTP status. For example, an
                        // HttpResponseException with status 401 and a null message shows "Code:
                        // 401; Message: NO MESSAGE".
                        int code = -99;
                        if (t instanceof HttpResponseException) {
                            code = ((HttpResponseException) t).getStatusCode();
                        }
                        if (t.getMessage() != null) {
                            msg = t.getMessage();
                        }
                        String fullMsg = "Failed to login.  (Code: " + code + "; Message: " + msg + ")";
                        Dialogs.message(EasynewsPreferencesActivity.this, "Login Failed", fullMsg);
                    }
		        });

			    return true;
			}
		});
		
		Preference activation = findPreference("prefs_activation");
		if (!isUnlocked()) {
			activation.setSummary("Click to buy a licence from the Android Market");
			activation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// startActivity throws when no app handles the market: URI; the catch turns
					// that into a toast.
					try {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW);
						goToMarket.setData(Uri.parse("market://details?id=org.galvovo.android.easybrowser.unlocker"));
						startActivity(goToMarket);
					} catch (Exception e) {
						ToastUtil.longMmessage(EasynewsPreferencesActivity.this, "Missing Android Market");
					}
					return true;
				}

			});
		} else {
			activation.setSummary("Paid Version - Fully Unlocked");
		}
		
		Preference feedback = findPreference("prefs_feedback");
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					final Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@support.example"});
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "EasyBrowser Feedback");
					// The nested try lets the email go out without the device details if the
					// package info lookup fails.
					try {
						PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						String emailBody = "\n\nDevice/Application Information (feel free to remove)\n";
						emailBody += "Version: " + pinfo.versionName + "\n";
						emailBody += " Device: " + Build.DEVICE + "\n";
						emailBody += "  Model: " + Build.MODEL + "\n";
						emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
					} catch (Exception e) {}
					// The chooser lets the user pick the mail app; when none can handle the
					// intent, the outer catch shows the toast.
					startActivity(Intent.createChooser(emailIntent, "Easybrowser Feedback"));
				} catch (Exception e) {
					ToastUtil.longMmessage(EasynewsPreferencesActivity.this, "You don't appear to have an email app");
				}
				return true;
			}
		});

		Preference pref = findPreference("download_over_wifi");
		// The checkbox may be absent from the XML. When the app is locked, it is forced unchecked
		// and disabled, so the stored value stays false.
		if (pref != null) {
			if (!((EasyBrowserApp)EasyBrowserApp.get()).isUnlocked()) {
				((CheckBoxPreference)pref).setChecked(false);
				pref.setEnabled(false);
			}
		}
	}
	
	
	
	/**
	 * Deletes the application's external cache directory and the image loader's cache directory on
	 * a background thread, then reports completion on the UI thread in onPostExecute.
	 */
	private void clearCaches() {
	    AsyncTask<Void,Integer,Void> task = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                File cache = ((EasyBrowserApp)getApplication()).getExtCacheDir();
                FileUtils.deleteFileOrDirectory(cache);
                FileUtils.deleteFileOrDirectory(StorageUtils.getCacheDirectory(EasynewsPreferencesActivity.this));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                ToastUtil.longMmessage(EasynewsPreferencesActivity.this, R.string.msg_cache_cleared);
            }
        };
        task.execute((Void) null);
    }

    @Override
	public synchronized void onActivityResult(final int requestCode,
			int resultCode, final Intent data) {
		// Cancelled or failed picks are ignored. Request codes are the R.string ids given to
		// updateLocationPreference, so any other code leaves p null and nothing is saved.
		if (resultCode == Activity.RESULT_OK) {
			Preference p = null;
			if (requestCode == R.string.prefs_download_audio_dir) {
				p = findPreference("prefs_download_audio_dir");
			} else if (requestCode == R.string.prefs_download_video_dir) {
				p = findPreference("prefs_download_video_dir");
			} else if (requestCode == R.string.prefs_download_image_dir) {
				p = findPreference("prefs_download_image_dir");
			} else if (requestCode == R.string.prefs_download_document_dir) {
				p = findPreference("prefs_download_document_dir");
			} else if (requestCode == R.string.prefs_download_default_dir) {
				p = findPreference("prefs_download_default_dir");
			}
			if (p != null) {
				String filePath = null;
				// FileChooserActivity returns RESULT_PATH. Otherwise the data URI is turned into a File; a
				// URI that cannot be parsed leaves filePath null.
				if (data.getStringExtra("RESULT_PATH") != null) {
					filePath = data.getStringExtra("RESULT_PATH");
				} else {
					try {
						File f = new File(new URI(data.getData().toString()));
						filePath = f.getAbsolutePath();
					} catch (URISyntaxException e) {
						// Not a decodable file URI
					}
				}
				if (filePath == null) {
					ToastUtil.longMmessage(EasynewsPreferencesActivity.this,
							"Unable to find a location");
				} else {
					// commit writes synchronously, so the summary read straight afterwards returns
					// the new path; filePath is only the fallback.
					SharedPreferences.Editor e = p.getSharedPreferences().edit();
					e.putString(p.getKey(), filePath);
					e.commit();
					p.setSummary(p.getSharedPreferences().getString(p.getKey(),
							filePath));
				}
			}
		}
	}

	/**
	 * Shows the stored path, or location when none is stored, as the summary. A click opens
	 * FileChooserActivity at that path with prefId as the request code. location may be null.
	 */
	private void updateLocationPreference(String prefKey, int prefId, final String location) {
		// The stored value wins over location; when both are null, the summary is null.
		Preference audiodir = findPreference(prefKey);
		audiodir.setSummary(audiodir.getSharedPreferences().getString(prefKey, location));
		audiodir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// The stored value is read again at click time, so a folder saved by
					// onActivityResult after setup is the one the chooser opens.
					Preference pref = findPreference(prefKey);
					String loc = pref.getSharedPreferences().getString(prefKey, location);
					Intent intent = new Intent(getBaseContext(), FileChooserActivity.class);
					// With no path stored or offered, the chooser starts at its home folder.
					intent.putExtra(FileChooserFragment.Args.PATH, loc == null ? null : new File(loc).getAbsolutePath());
					intent.putExtra(FileChooserFragment.Args.ALLOW_CREATE, true);
					// prefId comes back as requestCode in onActivityResult, which uses it to find
					// the preference to update.
					startActivityForResult(intent, prefId);
				} catch (Exception e) {
					
				}
				return true;
			}
		});
	}
	
	/**
	 * Delegates to the application object, which the activation entry and the Wi-Fi checkbox also
	 * consult.
	 */
	public boolean isUnlocked() {
		return ((EasyBrowserApp)getApplication()).isUnlocked();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home/up button closes the screen instead of navigating up.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} 
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Open up your App Settings
	 */
	public void showMyAppDetails() {
	    Intent intent = new Intent();
	    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	    // The package name is fixed in the code, so the settings page opened is always this
	    // package's, whatever getPackageName() returns.
	    Uri uri = Uri.fromParts("package", "org.galvovo.android.easybrowser", null);
	    intent.setData(uri);
	    startActivity(intent);
	}
	
	/**
	 * Returns the application-wide default preferences, the same store the preference entries
	 * write to. This no-argument overload is separate from Activity.getPreferences(int), which
	 * returns preferences private to the activity.
	 */
	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(EasyBrowserApp.get().getBaseContext());
	}
	
}
