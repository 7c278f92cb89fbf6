/*
 * Posts the position TrackerService holds, with its name, receiver and registration id, to
 * send.php on a background thread.
 */
package com.peltara.area;

import android.os.AsyncTask;

/**
 * 画面が裏にある間、TrackerService が得た位置を受信者へ送る。
 */
class TrackerSendTask extends AsyncTask<Void, Void, String> {

	final TrackerService service;

	TrackerSendTask(TrackerService outer) {
		service = outer;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Latitude and longitude are read when the task runs, so the post carries the service's
		// latest fix at that moment.
		return BackendPost.post(service, "send.php", "name", service.name,
				"receiver", service.receiver, "lat", Double.toString(service.latitude),
				"log", Double.toString(service.longitude), "id", service.registrationId);
	}
}
