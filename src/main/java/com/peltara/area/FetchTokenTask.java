/*
 * Gets a GCM registration ID in the background and writes it to activity.regId. Only after that
 * assignment succeeds does it call syncRegistration and then save the ID in preferences. The task
 * always returns null.
 */
package com.peltara.area;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

class FetchTokenTask extends AsyncTask<Void, Void, String> {
 
	final GcmActivity activity;
 
	FetchTokenTask(GcmActivity outer) {
	
		activity = outer;
 
	}
 
	@Override
	protected String doInBackground(Void... params) {
 
		if (activity.gcmInstance == null) {// GCMインスタンスが無い場合
 
			activity.gcmInstance = GoogleCloudMessaging.getInstance(activity.context);// 生成
 
		}
 
		try {
 
			// If register throws, nothing is synced or stored.
			activity.regId =  activity.gcmInstance.register("YOUR_GCM_SENDER_ID");// Project Numberを指定して登録
 
		} catch (IOException e) {
 
			e.printStackTrace();
			return null;
 
		}
 
		activity.syncRegistration();
 
		// プリファレンスにレジストレーションIDを保存
		activity.storeRegistrationId(activity.context,  activity.regId);
 
		return null;
 
	}
 
	@Override
	protected void onPostExecute(String registrationId) {
		// This runs after both the success path and the IOException path, so registerTask is
		// cleared either way.
		activity.registerTask = null;
	}
 
}
