/*
 * Shows the preference screen from R.xml.pref with a banner ad laid over it at the bottom, using
 * the same layout as Settings1Activity. Each resume writes summaries for the color and move lists
 * from their stored values and registers a change listener. Each pause unregisters that listener,
 * so changes are heard only while the screen is in the foreground.
 */
package com.peltara.area;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class SettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);

		//AdView作成
		AdView mAdView = new AdView(this);
		mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
		mAdView.setAdSize(AdSize.BANNER);
		mAdView.setVisibility(View.VISIBLE);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		mAdView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout mAdViewLayout = new LinearLayout(this);
		mAdViewLayout.addView(mAdView);
		mAdViewLayout.setGravity(Gravity.BOTTOM);
		// The full-screen overlay with bottom gravity keeps the banner at the foot of the screen,
		// above the preference list.
		addContentView(mAdViewLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * Kept in a field so that onPause unregisters the same instance that onResume registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener = new SettingsListener(this);

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(listener);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		ListPreference colorPref = (ListPreference) getPreferenceScreen()
				.findPreference("color");
		// Both this value and the move value below are dereferenced, so color and move must each
		// hold a value. Values other than the two matched strings keep the summary from the XML.
		String colorVal = colorPref.getValue();
		if (colorVal.equals("GRN")) {
			colorPref.setSummary(R.string.green);
		}
		if (colorVal.equals("RED")) {
			colorPref.setSummary(R.string.red);
		}
		ListPreference movePref = (ListPreference) getPreferenceScreen()
				.findPreference("move");
		String moveVal = movePref.getValue();
		if (moveVal.equals("walk")) {
			movePref.setSummary(R.string.walk);
		}
		if (moveVal.equals("train")) {
			movePref.setSummary(R.string.train);
		}
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(listener);
	}
}
