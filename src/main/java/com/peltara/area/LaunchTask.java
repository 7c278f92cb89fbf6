/*
 * Asks the backend to push a launch request to the watched sender, after marking the request as
 * pending and arming a check. launchflag in MainActivity's private preferences is set to "true"
 * first. A LaunchReceiver broadcast is then scheduled 600 seconds ahead. The tests expect a later
 * launchreturn reply to turn the flag back to "false".
 */
package com.peltara.area;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.Calendar;

/**
 * 見守る相手のアプリの起動を要求する。答えが来るまで launchflag を "true" にしておき、
 * 600秒後に LaunchReceiver で答えが来たかどうかを確かめる。
 */
class LaunchTask extends AsyncTask<Void, Void, String> {

	final Map activity;

	LaunchTask(Map outer) {
		activity = outer;
	}

	@Override
	protected String doInBackground(Void... params) {
		// commit writes synchronously, so the flag is stored before the request leaves and before
		// any reply can arrive.
		activity.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.edit().putString("launchflag", "true").commit();
		// Request code 0, no extras and flags 0 give the same PendingIntent on each call, so set
		// replaces an earlier pending check instead of adding one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0,
				new Intent(activity.getApplicationContext(), LaunchReceiver.class), 0);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, 600);
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time now plus 600 s, even if the device sleeps.
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
		return BackendPost.post(activity, "launch.php", "name", activity.userName,
				"sender", activity.sender, "id", activity.registrationId);
	}
}
