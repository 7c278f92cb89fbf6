/*
 * Shows or removes a launch notification based on launchflag in the preferences file named after
 * MainActivity. The value true posts notification 9, which opens Map, and false cancels it. Any
 * other value changes nothing, and a missing key counts as false. GcmIntentService sets the flag
 * to false when a launchreturn reply arrives.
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

public class LaunchReceiver extends BroadcastReceiver{

         @Override 
         public void onReceive(Context context, Intent intent) {
        	Log.d("launchreceiver","onreceive");
        	SharedPreferences pref=context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        	String launchflag=pref.getString("launchflag","false");
        	Log.d("launchflag",launchflag);
                NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                if(launchflag.equals("true")){
	        Notification notification = new Notification();
	        notification.icon=2130837628;
	        Intent intent1 = new Intent(context.getApplicationContext(), Map.class);
	        PendingIntent pendingIntent =
	        PendingIntent.getActivity(context.getApplicationContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
	        String msg=context.getString(2131492961);
	        notification.tickerText =msg;
	        notification.setLatestEventInfo(context.getApplicationContext(),context.getString(2131492910),notification.tickerText, pendingIntent);
	        notification.vibrate=new long[]{100,100,100,100,100,250};
	        String packageName = context.getPackageName();
	        Uri alertSound = Uri.parse("android.resource://" + packageName + "/2131099649");
	        notification.sound = alertSound;
	        
	        manager.notify(9, notification);
	
                }
                if(launchflag.equals("false")){
                	manager.cancel(9);
                }

         }

}
