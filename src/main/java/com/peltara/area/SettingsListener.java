/*
 * Updates the summaries of the "color" and "move" list preferences when their values change.
 * showColor is shared with Settings1Listener for color1.
 */
package com.peltara.area;

import android.content.SharedPreferences;
import android.preference.ListPreference;

/**
 * 設定画面で色か移動手段が変わったら、その項目の説明を新しい値に合わせる。
 */
class SettingsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	final SettingsActivity activity;

	SettingsListener(SettingsActivity outer) {
		activity = outer;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Each key is checked separately, so one change updates at most one summary.
		if (key.equals("color")) {
			showColor((ListPreference) activity.getPreferenceScreen().findPreference(key), prefs.getString(key, ""));
		}
		// The move summary names the travel mode, and the tests tie the accuracy rule to the
		// values walk and train.
		if (key.equals("move")) {
			ListPreference movePref = (ListPreference) activity.getPreferenceScreen().findPreference(key);
			String moveVal = prefs.getString(key, "");
			// Values other than walk and train, or a removed key read as "", leave the summary as
			// it is.
			if (moveVal.equals("walk")) {
				movePref.setSummary(R.string.walk);
			}
			if (moveVal.equals("train")) {
				movePref.setSummary(R.string.train);
			}
		}
	}

	// 色の設定の説明を値に合わせる（見守る相手の色 color1 にも使う）
	static void showColor(ListPreference colorPref, String colorVal) {
		// Only "GRN" and "RED" change the summary. Any other text keeps the previous summary.
		if (colorVal.equals("GRN")) {
			colorPref.setSummary(R.string.green);
		}
		if (colorVal.equals("RED")) {
			colorPref.setSummary(R.string.red);
		}
	}
}
