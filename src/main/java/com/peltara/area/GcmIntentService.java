/*
 * Processes each Cloud Messaging intent on the IntentService worker thread. The message extra is a
 * comma-separated string: the first field is a name, and the second is launch, launchreturn or a
 * latitude. A launch request from the configured receiver starts MainActivity when allowed, and
 * every launch request is answered through LaunchReturnTask. A launchreturn reply clears
 * launchflag and reports the result. Location messages are stored per name; for the configured
 * sender they are also tested against the saved polygons, a notification is shown when the green
 * or red state changes, and AlarmReceiver is scheduled 600 seconds later.
 */
package com.peltara.area;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class GcmIntentService extends IntentService {
	
	
	/**
	 * The system creates services through the no-argument constructor.
	 */
	public GcmIntentService() {
        super(GcmIntentService.class.getName());
    }
	
	public GcmIntentService(String name) {
		super(name);
	}
	
	
	/**
	 * launchResult, registrationId and userName are all set before LaunchReturnTask is started
	 * with this service.
	 */
	String launchResult;
	
	 String registrationId;
	 String receiverName;
	 String userName;
	 private String senderName;
	
	
	public void sendLaunchRequest(){
			Log.d("launchreturn ","launchreturn");
		
		// Reads the registration id and name from the same preferences file that GcmActivity
		// writes.
		SharedPreferences pref=getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		registrationId=pref.getString("registration_id","");
				userName=pref.getString("name","");
				new LaunchReturnTask(this).execute(null, null, null);
			}
	public void showLaunchNotification(String name){
		Notification notification=new Notification();
		notification.icon=2130837628;
		Intent intent= new Intent(getApplicationContext(), Map.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.tickerText=name+getString(2131492955);
		notification.setLatestEventInfo(getApplicationContext(),getString(2131492910),notification.tickerText, pendingIntent);
		notification.vibrate=new long[]{750,250,750,250};
		NotificationManager notificationManager =
		(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 3 keeps this separate from the area (2) and result (4) notifications, so each
		// replaces only its own kind.
		notificationManager.notify(3, notification);
		
				}
	

	/**
	 *受信した座標とbeforestate、ベースとなる色/状態の情報から
	 *どこかのゾーンに入ったか否か判断する。
	 *
	 *
	 * {@summary} GCMの通知を受け取った際のハンドラー
	 *  @param fromname sender名
	 *  @param lat 受け取った緯度
	 *  @param log 受け取った経度
	 */
	public void handleLocation(String fromname,
			double lat, double log) {
		SharedPreferences pref2 ;
		//状態が変化したときのみ通知する
		
		SharedPreferences.Editor editor;
		pref2=getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		editor=pref2.edit();
		// Position and arrival time are stored for any name, before the sender check, under keys
		// prefixed by that name; AlarmReceiver reads the lat and log entries.
		editor.putString(fromname+"lat", Double.toString(lat));
		editor.putString(fromname+"log", Double.toString(log));
		Calendar c=Calendar.getInstance();
		// Calendar.MONTH counts from 0, so January is stored as 1.
		int month=c.get(Calendar.MONTH)+1;
		int day=c.get(Calendar.DATE);
		int hour=c.get(Calendar.HOUR_OF_DAY);
		int minute=c.get(Calendar.MINUTE);
		editor.putInt(fromname+"month", month);
		editor.putInt(fromname+"day", day);
		editor.putInt(fromname+"hour", hour);
		editor.putInt(fromname+"minute", minute);
		editor.commit();
		//jsonの情報を呼び出すsharedpreferences
		SharedPreferences pref3=getSharedPreferences("preferenceTest", Context.MODE_PRIVATE);
		senderName=pref2.getString("sender","");
		Log.d("name",fromname);
		Log.d("sender",senderName);
		/*受信した名前が自分がsenderとしてセットした名前と
		 * 一致した場合に、そのsenderに関わる領域情報とbeforestateを
		 * 使ってどこかのゾーンに入った/から出たかどうか検証する。
		*/
		if(fromname.equals(senderName)) {
			// Polygons and their states come from a Gson JSON string stored under the sender name
			// plus js in the preferenceTest file.
			String dou = pref3.getString(senderName+"js", "");
			
			if(!dou.equals("")){
				// coordinates holds a list of [latitude, longitude] pairs for each area. states
				// needs an entry for every area index, because it is indexed with the area found
				// below.
				past = gson.fromJson(dou, Past.class);
				states=past.state;
				coordinates=past.dou;
				// 同じサービスが前のメッセージで作った領域は捨てて作り直す
				areas.clear();
				for(int x=0; x < coordinates.size(); x++) {
	        		areas.add(new ArrayList<LatLng>());
	        		for(int y=0; y < coordinates.get(x).size(); y++) {
	            		areas.get(x).add(new LatLng(coordinates.get(x).get(y).get(0),coordinates.get(x).get(y).get(1)));
	        		}
	       		}
			}
			// When no JSON is saved, states and coordinates keep whatever this instance held
			// before, which starts as empty lists.
			Log.d("state",states.toString());
			Log.d("dou",coordinates.toString());
			// With readAgain set to false, the XML defaults are applied only once, so a stored
			// choice is not overwritten.
			PreferenceManager.setDefaultValues(this, 2131034114, false);
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String mode=prefs.getString("color1", "GRN");
			// Any value other than GRN or RED leaves colorSign at its previous value, which is 1
			// on a new instance.
			if(mode.equals("GRN")){
				colorSign=1;
				
			}
			if(mode.equals("RED")){
				colorSign=-1;
			}
			// beforestate is a single key for the whole app and defaults to 1.
			beforeState=pref2.getInt("beforestate", 1);
			Log.d("beforestate",Integer.toString(beforeState));
			/*
			 *エリアに入っているか否かの検証前に、jsonが保存されているか否かをチェック
			 * 
			 */
			int fin=-1;//入っているエリアの番号
	        if(!dou.equals("")){
	        	// When polygons overlap, the last matching index wins: a point inside areas 0 and
	        	// 2 gives fin = 2. Without saved JSON the loop is skipped and fin stays -1.
	        	for(int i=0; i<areas.size(); i++) {
            		if(isPointInPolygon(areas.get(i), new LatLng(lat, log))) {
            			fin=i;
            		}
            	}
	        }
	        /*
	         * フェンス外の場合はfinが-1となるのでベース色と比較する
	         * */
	        Log.d("fin",Integer.toString(fin));
	        // The target state is colorSign outside every area and states.get(fin) inside one, and
	        // a notification appears only when beforeState flips between 1 and -1. Example:
	        // beforeState 1 and a point in an area whose state is -1 posts the -1 notification and
	        // saves -1; the next point in that area posts nothing.
	        if(fin==-1){
	        		if(beforeState==1 && colorSign==-1){
	        		showAreaNotification(senderName,lat,log,-1);
	        			beforeState=-1;
	        	}else if(beforeState==-1 && colorSign==1){
	        		showAreaNotification(senderName,lat,log,1);
	        		beforeState=1;
	        	}
	        }
	        else{
	        	/*
	        	 * エリア内の場合はそのエリアの状態と比較する
	        	 * */
	        	if(beforeState==1 && states.get(fin)==-1){
	        		showAreaNotification(senderName,lat,log,-1);
	        		beforeState=-1;
	        	}else if(beforeState==-1 && states.get(fin)==1){
	        		showAreaNotification(senderName,lat,log,1);
	        		beforeState=1;
	        	}
	        	
	        }
		Log.d("beforestate2",Integer.toString(beforeState));
	        editor.putInt("beforestate", beforeState);
	        editor.commit();
		
			Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
			intent.putExtra("lat", lat);
			intent.putExtra("log", log);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
			// AlarmManager.set replaces an alarm already set for it. So each new sender message
			// moves the check to 600 seconds after the latest message and carries that message's
			// position.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(GcmIntentService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
			//AlarmManagerの設定
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			//600秒後にアラームを起動させるようアラームをセット
			cal.add(Calendar.SECOND, 600);
			AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);
			// RTC_WAKEUP wakes the device at that wall-clock time.
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
			Log.d("storefin","storefin");
		}
	}
	
	/**
	 * {@summary} 領域の状態に基づいて通知を表示する。
	 *  @param name senderの名前
	 *  @param lat 緯度
	 *  @param log 経度
	 *  @param areaState 通知する領域の色
	 */
	
	public void showAreaNotification(String name,
			double lat,double log,int areaState){
		Notification notification=new Notification();
                notification.icon=2130837628;
                Intent intent= new Intent(getApplicationContext(), Map.class);
                intent.putExtra("lat", lat);
                intent.putExtra("log", log);
                PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                String address="";
                String msg;
                // getFromLocation blocks, which is acceptable here because this runs on the
                // service's worker thread.
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
	  			List<Address> list_address=null;
      			try {
      				list_address = geocoder.getFromLocation(lat, 
		         	log, 1);
		        } catch (IOException e) {
		         	e.printStackTrace();
		        }
		        // An IOException leaves list_address null and selects the fallback text; an empty
		        // result leaves address as an empty string.
		        if (list_address != null) {
		        	if (!list_address.isEmpty()) {
		        		address=getString(2131492917)+":"+list_address.get(0).getAddressLine(1);
		        	}
		       	}
		        else{
		        	address=getString(2131492944);
		        }
                // areaState -1 picks one message and any other value picks the other.
                if(areaState==-1){
                	msg=name+getString(2131492941);
                }else{
                	msg=name+getString(2131492942);
                }
                notification.tickerText=msg+"\n"+address;
                notification.setLatestEventInfo(getApplicationContext(), getString(2131492910), msg+"\n"+address, pendingIntent);
        		notification.vibrate= new long[]{750, 250, 750, 250};
                String packageName = getPackageName();
                Uri alertSound = Uri.parse("android.resource://" + packageName + "/2131099649");
        		notification.sound = alertSound;
        		
	        	NotificationManager notificationManager =
	            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	            // With id 2, each newer area notification replaces the previous one.
	            notificationManager.notify(2, notification);	
			}
	
	
	Gson gson = new Gson();

	ArrayList<Integer> states=new ArrayList<Integer>();
    ArrayList<ArrayList<ArrayList<Double>>> coordinates = new ArrayList<ArrayList<ArrayList<Double>>>();
	ArrayList<ArrayList<LatLng>> areas= new ArrayList<ArrayList<LatLng>>();
	private Past past;
	
	private int beforeState=1;
	/**
	 *ベースとなる色（1:GRN, -1:RED）
	 */
	int colorSign=1;
	private AlarmManager alarmManager=null;
	
	/**
	 * Even-odd ray casting that treats latitude as x and longitude as y. The first vertex is
	 * copied to the end to close the ring, so an empty list throws IndexOutOfBoundsException. The
	 * half-open test on y counts a vertex shared by two edges once and guarantees yv[i] differs
	 * from yv[i+1] before the division. Example: square (0,0),(0,1),(1,1),(1,0) and point
	 * (0.5,0.5): only the edge (1,1) to (1,0) crosses beyond x, at 1, so the count is 1 and the
	 * point is inside.
	 */
	public boolean isPointInPolygon(ArrayList<LatLng> varr,LatLng input){
        double x=input.latitude; 
        double y=input.longitude;
        double[] xv=new double[varr.size()+1];
        double[] yv=new double[varr.size()+1];
        
        for(int i=0;i<varr.size();i++){
                xv[i]=varr.get(i).latitude;
                yv[i]=varr.get(i).longitude; 
        }
        
        xv[varr.size()]=varr.get(0).latitude;
        yv[varr.size()]=varr.get(0).longitude; 

        int counter = 0;
        
        for (int i=0; i<varr.size(); i++){
                        
            if ( ((yv[i] <= y && y < yv[i+1]) || (yv[i] > y && y >= yv[i+1]))  &&
                 (x < (y - yv[i]) / (yv[i+1] - yv[i]) * (xv[i+1] - xv[i]) + xv[i])) {
                counter++;
            }
        }
        return counter % 2 == 1;
    }
	
	/**
	 * {@summary} レスポンスの結果に基づいて通知を表示する。
	 *  @param msg レスポンス
	 */
        public void showResultNotification(String msg){
                Notification notification=new Notification();
                notification.icon=2130837628;
                Intent intent= new Intent(getApplicationContext(), Map.class);
                PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                String msg2;
                // Only the exact string OK selects the first text; anything else, including an
                // empty field, selects the other.
                if(msg.equals("OK")){
                        msg2=getString(2131492953);
                }else{
                         msg2=getString(2131492954);
                        }
                notification.tickerText=msg2;
                notification.setLatestEventInfo(getApplicationContext(), getString(2131492910), msg2, pendingIntent);
                notification.vibrate= new long[]{750, 250, 750, 250};
        String packageName = getPackageName();
        Uri alertSound = Uri.parse("android.resource://" + packageName + "/2131099649");
        notification.sound = alertSound;
                NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(4, notification);
        }


	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		Log.d("gcmservicestart","gcmservicestart");
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                String messageType = gcm.getMessageType(intent);
                // send_error and deleted_messages intents are ignored.
                if (!extras.isEmpty()) {
                        if ("send_error".equals(messageType)) {

                        } else if ("deleted_messages".equals(messageType)) {

                        } else if ("gcm".equals(messageType)) {
                                String message = extras.getString("message");
                                // split with limit 0 drops trailing empty fields. fields[1] must
                                // exist, and launchreturn and location messages also need
                                // fields[2].
                                String fields[] = message.split(",", 0);
	  				
                                receiverName=fields[0];
                                if(fields[1].equals("launch")){
					//シェアプレファレンスを獲得
					SharedPreferences pref2=PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences pref=getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
					// A launch is accepted only when the name equals a non-empty stored receiver
					// and the allow setting, which defaults to allow, is allow. A reply is sent in
					// either case.
					if(fields[0].equals(pref.getString("receiver", ""))&&!pref.getString("receiver", "").equals("")&&pref2.getString("allow", "allow").equals("allow")){
						Intent intent2=new Intent(this, MainActivity.class);
            			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
            			// context.
            			startActivity(intent2);	
	  	        		showLaunchNotification(fields[0]);
	  	        		launchResult="OK";
                                     sendLaunchRequest();
	  				}else {
	  					launchResult="NO";
                                        sendLaunchRequest();
	  				}
					//receiverと名前が一致し、許可されているときのみ起動
	  			}else if(fields[1].equals("launchreturn")){
                                SharedPreferences.Editor editor;
                                SharedPreferences pref;
                                pref=getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                                editor=pref.edit();
                                // Setting launchflag to false makes LaunchReceiver cancel its
                                // notification.
                                editor.putString("launchflag", "false");
                                editor.commit();
                                showResultNotification(fields[2]);
	  			} else{
	  				Log.d("store","store");
                                // Any second field other than launch or launchreturn is parsed as
                                // coordinates, and a non-numeric value throws
                                // NumberFormatException.
                                double lat = Double.parseDouble(fields[1]);
                                double log = Double.parseDouble(fields[2]);
                                handleLocation( fields[0], lat, log);
	  			}
                        }
                }

                // 受信後の端末を起こし続けないようにする
                GcmBroadcastReceiver.completeWakefulIntent(intent);		
	}
}
