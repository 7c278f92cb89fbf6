/*
 * Foreground service that takes location fixes, filters them by provider and accuracy, and tests
 * each accepted fix against polygon areas made of map markers. It then posts entry or exit
 * notifications that include a reverse-geocoded address. A client bound through LocalBinder
 * supplies the areas, the per-area flags, the direction and the move mode through the setters.
 * move must be set before startTracking or the first fix, because both call equals on it. When
 * onStartCommand finds a stored receiver, each accepted fix is also sent on through
 * TrackerSendTask.
 */
package com.peltara.area;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackerService extends Service implements LocationListener {

	// フィールド:

	// 幾何情報：フィールドの数値の単位は特記しない限りm（メートル）、°（度）

	private LocationManager lm; // 緯度・経度情報の取得に必要

	SharedPreferences prefs; // データの保存場所
	SharedPreferences.Editor prefsEditor;

	// 追跡追加機能　フィールド
	private boolean tracking = false;
	/**
	 * Each inner list is one polygon whose vertices are the marker positions in list order;
	 * isInsideArea joins the last vertex back to the first.
	 */
	private ArrayList<ArrayList<Marker>> areas = new ArrayList<ArrayList<Marker>>();
	/**
	 * Index-aligned with areas, holding 1 or -1. For a fix inside that area, the value says
	 * whether being there counts as in (1) or out (-1).
	 */
	private ArrayList<Integer> areaFlags = new ArrayList<Integer>();
	/**
	 * Current in/out state, 1 or -1, starting at 1. Notifications fire when a fix flips it, plus
	 * the one repeat case in onLocationChanged.
	 */
	private int state = 1;
	/**
	 * When 0, showNotification replaces any vibration pattern with zeros.
	 */
	private int vibrate = 1;
	/**
	 * Used only when a fix lies outside every area. With -1, being outside notifies out when state
	 * is 1; with 1, it notifies in when state is -1.
	 */
	private int direction;
	private String move;
	private Location lastLocation;
	private String address;
	/**
	 * The area of the last fix that fell inside any area, compared by reference to detect a move
	 * into a different area.
	 */
	private ArrayList<Marker> currentArea;
	private Gson gson = new Gson();

	// 地理設定機能のフィールド
	private int receiverSet = -1;
	/**
	 * These fields, together with latitude, longitude and registrationId below, are filled by
	 * sendLocation just before it starts TrackerSendTask with this service.
	 */
	String name;
	String receiver;
	private String sender;
	double latitude;
	double longitude;
	String registrationId;

	/**
	 * Lets a client bound in the same process get the service object itself and call its setters
	 * directly.
	 */
	public class LocalBinder extends Binder {
		TrackerService getService() {
			return TrackerService.this;
		}
	}

	// サービスと通信用
	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}


	@Override
	public void onCreate() {
		// サービス生成時に1度だけ実行。

		// LocationManagerのインスタンスを作成
		lm = (LocationManager) getSystemService(LOCATION_SERVICE);
	}

	/**
	 * Removes this listener from every provider and leaves the foreground state, removing its
	 * notification. It then cancels the remaining notifications, including area alerts posted
	 * under id 1.
	 */
	@Override
	public void onDestroy() {
		// サービス停止時に実行される

		lm.removeUpdates(this);
		// フォアグラウンド　サービスを止める
		this.stopForeground(true);

		// 通知の停止
		NotificationManager nm = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	/**
	 * Trace: area A0 has flag -1, A1 has flag 1, and state is 1. A fix inside A0 only gives
	 * inside=0; with state 1 and flag -1 an out alert fires and state becomes -1. A later fix in
	 * A1 then has state -1 and flag 1, so an in alert fires and state becomes 1.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// 位置情報が更新されると呼び出される
		if (!isBetterLocation(location, lastLocation)) {
			return;
		}

		// 最終更新の緯度経度の情報をlastLocationに
		lastLocation = location;
		LatLng currentPoint = new LatLng(location.getLatitude(),
				location.getLongitude());
		double currentLatitude = currentPoint.latitude;
		double currentLongitude = currentPoint.longitude;
		// 全エリアを走査
		int inside = -1;
		// Later matches overwrite earlier ones, so when areas overlap the highest index wins.
		for (int i = 0; i < areas.size(); i++) {
			if (isInsideArea(areas.get(i), currentPoint)) {
				inside = i;
			}
		}
		// エリアの中か外かで通知
		if (inside == -1) {
			// エリアの外の場合の通知
			if (state == 1 && direction == -1) {
				showNotification(getString(R.string.out_notify),
						currentLatitude, currentLongitude);
				state = -1;
			} else if (state == -1 && direction == 1) {
				showNotification(getString(R.string.in_notify), currentLatitude,
						currentLongitude);
				state = 1;
			}
		} else {
			// エリアの中の場合の通知
			if (state == 1 && areaFlags.get(inside) == -1) {
				// 外に出る場合
				showNotification(getString(R.string.out_notify),
						currentLatitude, currentLongitude);
				state = -1;
			} else if (state == -1 && areaFlags.get(inside) == 1) {
				// 内側に入る場合
				showNotification(getString(R.string.in_notify),
						currentLatitude, currentLongitude);
				state = 1;

			} else if (currentArea != areas.get(inside)
					&& areaFlags.get(inside) == -1) {
				// 異なるエリアの時通知
				showNotification(getString(R.string.out_notify),
						currentLatitude, currentLongitude);
				// Reached only when state is already -1, because state 1 with flag -1 takes the
				// first branch. The out alert repeats when the fix enters a different area whose
				// flag is -1.
				state = -1;
			}
			// Set after the checks, so the repeat branch compares against the previous inside
			// area. It is not cleared when a fix lies outside all areas.
			currentArea = areas.get(inside);
		}

		// 受信者が設定されている場合のみ位置を送信
		if (receiverSet == 1) {
			sendLocation(location);
		}
	}

	/**
	 * Re-reads receiver, name and registration_id from the preferences file named after
	 * MainActivity on every call, so values changed elsewhere apply from the next fix.
	 */
	public void sendLocation(Location location) {
		SharedPreferences prefs = getSharedPreferences(
				MainActivity.class.getSimpleName(), MODE_PRIVATE);
		receiver = prefs.getString("receiver", "");
		name = prefs.getString("name", "");
		Log.d("receiver", receiver);
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		registrationId = prefs.getString("registration_id", "");
		// Each accepted fix starts a new task and passes this service, whose fields were filled
		// just above.
		new TrackerSendTask(this).execute(null, null, null);

	}

	@Override
	public void onProviderDisabled(String provider) {
		// ProviderがOFFにされると呼び出される

	}

	@Override
	public void onProviderEnabled(String provider) {
		// ProviderがONにされると呼び出される
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// 端末に利用可能、一時的に利用不可能、回復のタイミングで
		// 呼び出される
	}

	/**
	 * Returns START_STICKY, so the system may recreate the service after ending it. The receiver
	 * check runs on every start command, but an empty receiver on a later start leaves an earlier
	 * receiverSet of 1 in place.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// startForeground()に渡す引数
		@SuppressWarnings("deprecation")
		Notification notification = new Notification();
		notification.icon = 0;
		notification.tickerText = getString(R.string.alive_title);

		// 通知をタップした時のアクティビティ起動のインテントの設定
		Intent intent1 = new Intent(getApplicationContext(), MainActivity.class);
		// Request code 2 differs from the 0 used in showNotification, so the two PendingIntents
		// stay separate.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 2, intent1, 0);

		// The foreground notification uses id 2 and area alerts use id 1, so an alert never
		// replaces it.
		notification.setLatestEventInfo(getApplicationContext(), "エリアイン！",
				"動作中", pendingIntent);

		// フォアグラウンドでサービスを開始する
		startForeground(2, notification);

		// 保持しているプリファレンスの取得
		prefs = getSharedPreferences("data", MODE_PRIVATE);
		// prefs and prefsEditor refer to the data file. The local prefs declared just below
		// shadows the field and reads MainActivity's file instead.
		prefsEditor = prefs.edit();

	       // プリファレンスの読み込み
        SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
        receiver = prefs.getString("receiver","");

        if( !receiver.equals("") ){
        	receiverSet = 1;
        }

		return START_STICKY;

	}

	// 追跡機能

	public void startTracking() {
		// 追跡処理をまとめて管理

		// GPSプロバイダが有効か確認
		if (!lm.isProviderEnabled("gps")) {
			// A disabled GPS only produces a warning; tracking still asks both providers for
			// updates.
			Toast.makeText(getApplicationContext(),
					"GPSを有効にしないと正しく通知されません", Toast.LENGTH_LONG).show();
		}

		// GPS・ネットワークプロバイダーから位置情報の更新取得
		// 徒歩の場合の設定
		if (move.equals("walk")) {
			lm.requestLocationUpdates("gps", 3000, 3, this); // 3000msec,3m間隔で取得
			lm.requestLocationUpdates("network", 3000, 3, this);
			// 電車の場合の設定
		} else {
			lm.requestLocationUpdates("gps", 5000, 100, this); // 5000msec,100m間隔で取得
			lm.requestLocationUpdates("network", 5000, 100, this);
		}
		tracking = true;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setLastLocation(Location lastLocation) {
		this.lastLocation = lastLocation;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Builds one alert. Tapping it opens MainActivity with the fix passed as lat and log extras,
	 * and the body is the title plus the second address line of the first geocoder result. Alerts
	 * always post under id 1, so each new alert replaces the previous one.
	 */
	public void showNotification(String notifyTitle, double currentLatitude,
			double currentLongitude) {

		// 通知の設定
		@SuppressWarnings("deprecation")
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;

		// 通知をタップした時のアクティビティ起動のインテントの設定
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.putExtra("lat", currentLatitude);
		intent.putExtra("log", currentLongitude);
		// FLAG_UPDATE_CURRENT makes the PendingIntent with request code 0 take this call's lat and
		// log extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Geocoder geocoder = null;
		List<Address> addresses = null;
		String address;
		// 緯度と経度からアドレスを取得
		Locale locale = Locale.getDefault();
		geocoder = new Geocoder(this, locale);
		try {
			// Asks for at most one result. An IOException leaves addresses null, and the body then
			// uses the something_wrong text.
			addresses = geocoder.getFromLocation(currentLatitude,
					currentLongitude, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (addresses != null && !addresses.isEmpty()) {

			// 住所の表示形式の文字列を作成
			address = getString(R.string.address) + ":"
					+ addresses.get(0).getAddressLine(1);
		}else{
			address = getString(R.string.something_wrong);
		}

		notification.setLatestEventInfo(getApplicationContext(),
				getString(R.string.app_name), notifyTitle + "\n" + address,
				pendingIntent);
		// The choice rests on the title string: only out_notify gets the long repeating pattern,
		// and every other title gets the short one.
		if (notifyTitle.equals(getString(R.string.out_notify))) {
			notification.vibrate = new long[] { 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250, 100, 100, 100, 100, 100, 250,
					100, 100, 100, 100, 100, 250 };
		} else {
			notification.vibrate = new long[] { 100, 100, 100, 100, 100, 250 };
		}
		// Checked after both patterns are set, so a value of 0 overrides either one.
		if (vibrate == 0) {
			notification.vibrate = new long[] { 0, 0, 0, 0 };
		}
		// The sound is the raw resource notify, addressed through an android.resource URI built
		// from this package's name.
		notification.sound = Uri.parse("android.resource://" + getPackageName()
				+ "/" + R.raw.notify);

		notification.tickerText = notifyTitle + "\n" + address;
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// 通知するID 1
		nm.notify(1, notification);

	}

	/**
	 * Stores the caller's list itself, so the caller's later edits appear at the next fix. It must
	 * stay aligned with areaFlags.
	 */
	public void setAreas(ArrayList<ArrayList<Marker>> areas) {
		this.areas = areas;
	}

	/**
	 * Judges each fix alone by provider and accuracy. Walk mode accepts gps under 50 m or network
	 * under 10 m; any other mode accepts gps under 50 m or network under 20 m. For example, a
	 * network fix of 15 m passes in train mode but not in walk mode, and fixes from any other
	 * provider are rejected.
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean better = false; // 条件を満たしたらtrue

		if (move.equals("walk")) {
			Log.d("twalk", "twalk");
			if ((location.getAccuracy() < 50.0f && location.getProvider()
					.equals("gps"))
					|| (location.getAccuracy() < 10.0f && location
							.getProvider().equals("network"))) {
				better = true;
			}
		} else {
			if ((location.getAccuracy() < 50.0f && location.getProvider()
					.equals("gps"))
					|| (location.getAccuracy() < 20.0f && location
							.getProvider().equals("network"))) {
				better = true;
			}
		}
		return better;

	}

	/**
	 * Even-odd crossing test that treats latitude as x and longitude as y. For each edge whose
	 * longitude span contains the point's longitude, it finds the edge's latitude there and counts
	 * a crossing when the point lies below it; an odd count means inside. area must hold at least
	 * one marker, because get(0) is read.
	 */
	public boolean isInsideArea(ArrayList<Marker> area, LatLng currentPoint) {

		// 内部判定
		double x = currentPoint.latitude;
		double y = currentPoint.longitude;
		int count = 0;
		double[] px = new double[area.size() + 1];
		double[] py = new double[area.size() + 1];
		for (int i = 0; i < area.size(); ++i) {
			px[i] = area.get(i).getPosition().latitude;
			py[i] = area.get(i).getPosition().longitude;
		}
		// An extra slot repeats the first vertex, so the last edge closes the polygon.
		px[area.size()] = area.get(0).getPosition().latitude;
		py[area.size()] = area.get(0).getPosition().longitude;
		// The span test is half-open, so a vertex shared by two edges counts only once. Example:
		// square vertices (0,0),(2,0),(2,2),(0,2) and point (1,1). Edge (2,0)-(2,2) gives vt 0.5
		// and crossing latitude 2, with 1<2 counted; edge (0,2)-(0,0) gives crossing latitude 0,
		// not counted. Count 1 means inside.
		for (int i = 0; i < area.size(); ++i) {
			if ((py[i] <= y && y < py[i + 1])
					|| (py[i] > y && y >= py[i + 1])) {
				// The span test guarantees py[i] differs from py[i+1], so this division never has
				// a zero divisor.
				double vt = (y - py[i]) / (py[i + 1] - py[i]);
				if (x < px[i] + vt * (px[i + 1] - px[i])) {
					++count;
				}
			}
		}
		if (count % 2 == 1) { // 内部だった場合
			return true;
		} else { // 外部だった場合
			return false;
		}
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * Must stay index-aligned with areas, because onLocationChanged reads areaFlags.get(inside)
	 * using the index found in areas.
	 */
	public void setAreaFlags(ArrayList<Integer> areaFlags) {
		this.areaFlags = areaFlags;
	}

	/**
	 * "walk" selects the 3 s/3 m update intervals and the tighter network accuracy limit; any
	 * other non-null value selects the 5 s/100 m settings.
	 */
	public void setMove(String move) {
		this.move = move;
	}
}
