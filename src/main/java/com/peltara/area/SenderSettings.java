/*
 * Preference screen loaded from an XML resource, with an ad banner placed at its bottom. The
 * change listener is registered in onResume and removed in onPause, so it only receives changes
 * while the screen is in the foreground. onResume also refreshes the summary of the allow list.
 */
package com.peltara.area;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class SenderSettings extends PreferenceActivity {
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
	 * inline listener could be garbage-collected.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener
    		= new SenderSettingsListener(this); 
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(2131034112);
		// content view作成
        AdView adView = new AdView(this);
        // AdMob編集部分
        // ユニットIDを指定
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // サイズを指定
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(View.VISIBLE);
        // リクエストの作成
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adView.loadAd(adRequestBuilder.build());
        // レイアウトパラメータ
        LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        adView.setLayoutParams(adParams);
        // リニアレイアウトの作成と設定
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.addView(adView);
        //　位置設定
        linearLayout.setGravity(Gravity.BOTTOM);
        // レイアウトパラメータ
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        addContentView(linearLayout, params);
	}
	    @Override
	    protected void onPause() {
	        super.onPause();
	        // リスナーを解除
	        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
	    }
	 
	    @Override
	    protected void onResume() {
	        super.onResume();
	        // リストの項目設定
	        ListPreference lp = (ListPreference)getPreferenceScreen().findPreference("allow");
	        String modestring = lp.getValue();
	        // Only allow and forbid set a summary; any other value leaves the existing summary
	        // unchanged.
	        if(modestring.equals("allow")){
	        	lp.setSummary(2131492958);
	        }
	        if(modestring.equals("forbid")){
	        	lp.setSummary(2131492959);
	        }
	        // Set up a listener whenever a key changes
	        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
	    }
}
