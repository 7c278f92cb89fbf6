/*
 * Shows the preference screen from R.xml.pref1 with a banner ad laid over it at the bottom. Each
 * resume writes the color1 list's summary from its stored value and registers a change listener.
 * Each pause unregisters that listener, so it hears changes only while the screen is in the
 * foreground.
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

public class Settings1Activity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref1);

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
		// addContentView lays a full-screen LinearLayout over the preference list, and its bottom
		// gravity puts the banner at the foot of the screen.
		addContentView(mAdViewLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * A single listener instance, built with this activity, so the unregister call in onPause
	 * removes the same object that onResume registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new Settings1Listener(
			this);

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(preferenceListener);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		ListPreference colorPref = (ListPreference) getPreferenceScreen()
				.findPreference("color1");
		// getValue is dereferenced, so color1 must hold a value. Only GRN and RED set a summary;
		// any other value keeps the summary from the XML.
		String colorVal = colorPref.getValue();
		if (colorVal.equals("GRN")) {
			colorPref.setSummary(R.string.green);
		}
		if (colorVal.equals("RED")) {
			colorPref.setSummary(R.string.red);
		}
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(preferenceListener);
	}

}
