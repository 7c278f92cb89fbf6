/*
 * Unregisters the device from GCM on a background thread, first creating the GoogleCloudMessaging
 * instance on the activity if none is there yet. An IOException is only logged. Afterwards
 * registerTask on the activity is cleared on the UI thread.
 */
package com.peltara.area;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

class DeleteTokenTask extends AsyncTask<Void, Void, String> {
 
	final GcmActivity activity;
 
	DeleteTokenTask(GcmActivity outer) {
	
		activity = outer;
 
	}
 
	// GCM登録解除処理（重いのでバックグラウンドで）
	@Override
	protected String doInBackground(Void... params) {
 
		if (activity.gcmInstance == null) {// GCMインスタンスが無い場合
 
			activity.gcmInstance = GoogleCloudMessaging.getInstance(activity.context);// 生成
 
		}
 
		try {
 
			activity.gcmInstance.unregister();// GCMに登録解除（レジストレーションIDを無効に）
 
		} catch (IOException e) {
 
			e.printStackTrace();
 
		}
 
		return null;
 
	}
 
	@Override
	protected void onPostExecute(String registrationId) {
 
		activity.registerTask = null;
 
	}
 
}
