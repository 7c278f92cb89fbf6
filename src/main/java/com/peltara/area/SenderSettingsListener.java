/*
 * Keeps the summary of the "allow" list preference in step with its stored value, choosing
 * allow_summary or forbid_summary.
 */
package com.peltara.area;

import android.content.SharedPreferences;
import android.preference.ListPreference;

/**
 * 起動の許可の設定が変わったら、その説明を新しい値に合わせる。
 */
class SenderSettingsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	final SenderSettings activity;

	SenderSettingsListener(SenderSettings outer) {
		activity = outer;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Changes to any other key in the same preferences are ignored.
		if (key.equals("allow")) {
			ListPreference lp = (ListPreference) activity.getPreferenceScreen().findPreference(key);
			String modestring = prefs.getString(key, "");
			// Any other value, including the "" default after the key is removed, leaves the
			// current summary as it is.
			if (modestring.equals("allow")) {
				lp.setSummary(R.string.allow_summary);
			}
			if (modestring.equals("forbid")) {
				lp.setSummary(R.string.forbid_summary);
			}
		}
	}
}
