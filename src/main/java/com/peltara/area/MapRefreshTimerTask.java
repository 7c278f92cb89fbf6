/*
 * Moves the partner position marker to the watched sender's last stored position and titles it
 * with the stored time. The preference keys are the sender name plus lat, log, month, day, hour
 * and minute. The timer thread only posts the work; the marker update itself runs through the
 * handler.
 */
package com.peltara.area;

import android.content.SharedPreferences;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;

import java.util.TimerTask;

/**
 * 届いている見守る相手の最終位置と時刻を、地図の位置マーカーに反映する（Map が3秒ごとに実行）。
 */
class MapRefreshTimerTask extends TimerTask {

	final Map activity;
	private final Handler handler;

	MapRefreshTimerTask(Map outer, Handler handler) {
		activity = outer;
		this.handler = handler;
	}

	@Override
	public void run() {
		// 画面の更新はUIスレッドで行う
		handler.post(new Runnable() {
			@Override
			public void run() {
				SharedPreferences pref = activity.mainPrefs;
				String sender = activity.sender;
				// An empty latitude means no position has arrived yet for this sender, so the
				// marker is left where it is.
				if (pref.getString(sender + "lat", "").equals("")) {
					return;
				}
				activity.latitude = Double.valueOf(pref.getString(sender + "lat", ""));
				activity.longitude = Double.valueOf(pref.getString(sender + "log", ""));
				activity.currentMarker.setPosition(new LatLng(activity.latitude, activity.longitude));
				// For month 3, day 5, hour 9 and minute 7 the title is "3/5 9:7"; the parts are
				// not zero-padded.
				activity.currentMarker.setTitle(pref.getInt(sender + "month", 0) + "/" + pref.getInt(sender + "day", 0)
						+ " " + pref.getInt(sender + "hour", 0) + ":" + pref.getInt(sender + "minute", 0));
			}
		});
	}
}
