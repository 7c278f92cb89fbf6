/*
 * Updates the summary of the "color1" list preference whenever that value changes.
 */
package com.peltara.area;

import android.content.SharedPreferences;
import android.preference.ListPreference;

/**
 * 見守る相手の色の設定が変わったら、その説明を新しい値に合わせる。
 */
class Settings1Listener implements SharedPreferences.OnSharedPreferenceChangeListener {

	final Settings1Activity activity;

	Settings1Listener(Settings1Activity outer) {
		activity = outer;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Reuses SettingsListener.showColor, so color1 takes the same values "GRN" and "RED" as
		// the own colour.
		if (key.equals("color1")) {
			SettingsListener.showColor((ListPreference) activity.getPreferenceScreen().findPreference(key),
					prefs.getString(key, ""));
		}
	}
}
