/*
 * Keeps a preference's summary showing the label of its selected value. Labels are looked up in
 * two parallel string-array resources.
 */
package com.telvonia.util;

import android.content.Context;
import android.preference.Preference;

public class PreferenceUtils {

	
	/* Set up an auto-updater for listpreferences to display the selected value */
	public static void addAutomaticSummaryUpdaterForListPreference(Context ctx, final Preference p, int choicesKeysResId, int choicesLabelsResId) {

		// Any failure in this setup, such as a missing array resource, is printed and ends the
		// setup early.
		try {
			final String[] choiceKeys = ctx.getResources().getStringArray(choicesKeysResId);
			final String[] choiceLabels = ctx.getResources().getStringArray(choicesLabelsResId);
			p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// newValue is converted to a string to find its label; a value not among the
					// keys makes the summary null.
					p.setSummary(ArrayUtils.getLabelFromAndroidArray(choiceKeys, choiceLabels, String.valueOf(newValue)));
					// Returning true lets the preference store the new value.
					return true;
				}
			});
	
	
			// The listener only fires on later changes, so the summary is set once here from the
			// stored value. No stored value gives a null summary.
			String curValue = p.getSharedPreferences().getString(p.getKey(), null);
			p.setSummary(ArrayUtils.getLabelFromAndroidArray(choiceKeys, choiceLabels, curValue));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
}
