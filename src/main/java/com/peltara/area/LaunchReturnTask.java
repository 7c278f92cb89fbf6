/*
 * Posts the answer to a launch request to launchreturn.php on a background thread, taking user,
 * requester, result and registration id from the creating GcmIntentService.
 */
package com.peltara.area;

import android.os.AsyncTask;

/**
 * 起動要求への答え（OK か NO）を要求した相手へ返す。
 */
class LaunchReturnTask extends AsyncTask<Void, Void, String> {

	final GcmIntentService service;

	LaunchReturnTask(GcmIntentService outer) {
		service = outer;
	}

	@Override
	protected String doInBackground(Void... params) {
		// The service fields are read when the task runs, so launchResult must be set before
		// execute is called.
		return BackendPost.post(service, "launchreturn.php", "name", service.userName,
				"receiver", service.receiverName, "result", service.launchResult,
				"id", service.registrationId);
	}
}
