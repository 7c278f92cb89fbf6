/*
 * Runs when the alarm set by GcmIntentService fires. It checks whether the configured sender is
 * within 40 distance units of the position carried in the alarm intent, then posts or removes a
 * notification. The comparison point is the latest position GcmIntentService stored under the
 * sender's name. distanceBetween and toRadians supply the ellipsoidal approximation used for the
 * test.
 */
package com.peltara.area;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver{


	
	public static double toRadians(double degree) {
        return Math.PI * degree / 180.0;
    }
	/**
	 * Scales the latitude and longitude differences by two curvature radii at the mean latitude,
	 * with w = sqrt(1 - el·sin²(mean lat)): north-south by b/w³ and east-west by (a/w)·cos(mean
	 * lat). The result is in the units of a and b. Example with the constants from
	 * distanceBetween, points (0, 0) and (0, 0.001): w = 1, so dx1 ≈ 0.001° in radians × 6378137 ≈
	 * 111.3, which is the distance.
	 */
	public static double ellipsoidDistance(double slat, double slng,
            double elat,
            double elng,
            double a,
            double el,
            double b) {
		final double avelat = toRadians((elat + slat) / 2.0);
		final double my = toRadians(slat - elat);
		final double dx = toRadians(slng - elng);
		final double sc = Math.sin(avelat);
		final double w2 = 1.0 - el * (sc * sc);
		final double w = Math.sqrt(w2);
		final double m = b / (w * w * w);
		final double n = a / w;
		final double dy = my * m;
		final double cl = Math.cos(avelat);
		final double dx1 = dx * n * cl;
		final double distance2 = dy * dy + dx1 * dx1;
		                
		return Math.sqrt(distance2);
		}
	public static double distanceBetween(
			double startLatitude,
			double startLongitude,
			double endLatitude,
			double endLongitude,
			int spheroid) {
			// 楕円体上の距離計算
			return ellipsoidDistance(
			startLatitude, startLongitude,
			endLatitude, endLongitude,
			6378137,
			0.00669437999019758,
			6335439.32729246);
			}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		double mylat;
		double mylog;
		double lat;
		double log;
		double distance;
		int notificationId=10;
		SharedPreferences pref2=context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		String sender=pref2.getString("sender","");
		Log.d("beforechecker","beforechecker");
		// Nothing happens until a position has been stored for the sender, because the stored keys
		// are the sender name followed by lat or log.
		if(!pref2.getString(sender+"lat","").equals("")){
			Log.d("aferchecker","afterchecker");
			mylat=Double.parseDouble(pref2.getString(sender+"lat",""));
			mylog=Double.parseDouble(pref2.getString(sender+"log",""));
		lat=intent.getDoubleExtra("lat",-1000);
		log=intent.getDoubleExtra("log",-1000);
		Log.d("receiverlat",Double.toString(lat));
		distance=distanceBetween(mylat, mylog, lat, log, 2);
		Log.d("distance",Double.toString(distance));
		
		
		NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(distance<40){
			Log.d("afterdcheck","afterdcheck");
			Notification notification = new Notification();
			notification.icon=2130837628;
			Intent intent1 = new Intent(context.getApplicationContext(), Map.class);
			intent1.putExtra("lat", lat);
			intent1.putExtra("log", log);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for Map
			// and replaces its extras, so Map receives this position.
			PendingIntent pendingIntent =
			PendingIntent.getActivity(context.getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
			String msg=context.getString(2131492952);
			notification.tickerText = sender+msg;
			notification.setLatestEventInfo(context.getApplicationContext(),context.getString(2131492910),notification.tickerText, pendingIntent);
			notification.vibrate= new long[]{750, 250, 750, 250};
			String packageName = context.getPackageName();
			Uri alertSound = Uri.parse("android.resource://" + packageName + "/2131099649");
			notification.sound = alertSound;
			// Id 10 is shared with the cancel below, so a later alarm replaces or removes this
			// same notification.
			manager.notify(notificationId, notification);

			}
		// A distance of exactly 40 matches neither test and leaves the current notification as it
		// is.
		if(distance>40){
			manager.cancel(notificationId);

		}
		}



	}

}
