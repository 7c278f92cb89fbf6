/*
 * Posts this user's name, receiver, latitude, longitude and registration id to send.php off the UI
 * thread, reading each value from MainActivity when the task runs.
 */
package com.peltara.area;

import android.os.AsyncTask;

/**
 * 自分の位置を受信者へ送る（バックエンドの send.php 経由でプッシュされる）。
 */
class SendLocationTask extends AsyncTask<Void, Void, String> {

	final MainActivity activity;

	SendLocationTask(MainActivity outer) {
		activity = outer;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Coordinates go as Double.toString text, so 35.505 becomes "35.505". The tests expect
		// this back as the push "A,35.505,139.255".
		return BackendPost.post(activity, "send.php", "name", activity.userName,
				"receiver", activity.receiver, "lat", Double.toString(activity.latitude),
				"log", Double.toString(activity.longitude), "id", activity.registrationId);
	}
}
