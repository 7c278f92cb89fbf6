/*
 * Robolectric tests for alerts when the user's own position enters or leaves a saved zone, first
 * in MainActivity and, after a pause, in TrackerService. Before each test, receiver B is
 * registered with the test backend, and this device acts as user A sending to B. Each test stores
 * one square zone and the colour and move settings, then feeds Location fixes by hand. It checks
 * notification 1's ticker text, the map markers and the pushes delivered to B's registration id.
 */
package com.peltara.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The geocoder shadow lets a test set the address that reverse lookups return through
 * GeocoderShadow.results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.GeocoderShadow.class)
public class AlertsTest extends TestHost {

    // 35.50〜35.51, 139.25〜139.26 の四角い領域
    static final String SQUARE = "[[35.5,139.25],[35.51,139.25],[35.51,139.26],[35.5,139.26]]";

    /**
     * Registers B under id rid-B, so pushes for B can be read back with pushesFor("rid-B").
     */
    @Before
    public void partner() {
        // 受信者 B をバックエンドに登録し、自分は A として B に送る
        BackendPost.post(app, "register.php", "name", "B", "id", "rid-B");
        // A's name, receiver and id go into the preferences file named after MainActivity's simple
        // class name.
        app.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit()
                .putString("name", "A").putString("receiver", "B").putString("registration_id", "rid-A").commit();
        // 35.505,139.255 is the centre of SQUARE, so lookups at the test points return that
        // address.
        GeocoderShadow.results = Arrays.asList(address(35.505, 139.255, "丸の内1丁目"));
    }

    /** 保存済みの領域（state の色）と既定の設定 color/move を置いてから開く */
    ActivityController<MainActivity> open(int state, String color, String move) {
        // Zones are stored as JSON under "js" in the "preferenceTest" file. "dou" holds one
        // polygon per zone and "state" holds one entry per zone. With GRN, state -1 makes SQUARE
        // the danger area; with RED, state 1 makes it the safe one.
        app.getSharedPreferences("preferenceTest", Context.MODE_PRIVATE).edit()
                .putString("js", "{\"dou\":[" + SQUARE + "],\"state\":[" + state + "],\"zoom\":16.5}").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("color", color).putString("move", move).commit();
        // setup runs create, start and resume, so the stored zone and settings are already read
        // when the controller is returned.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Only provider, accuracy in metres and coordinates are set, because these are the inputs the
     * accuracy rule reads.
     */
    static Location fix(String provider, float accuracy, double lat, double lng) {
        Location l = new Location(provider);
        l.setAccuracy(accuracy);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    Notification notification() {
        // Each alert in these tests is read from notification id 1. A null result means nothing
        // was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    static GoogleMap map(MainActivity main) {
        // Reads the GoogleMap of the R.id.fragment MapFragment, whose shapes the assertions
        // inspect.
        return ((MapFragment) main.getFragmentManager().findFragmentById(R.id.fragment)).getMap();
    }

    /** 地図上で (lat, lng) にあるマーカー */
    static Marker markerAt(MainActivity main, double lat, double lng) {
        for (Marker m : map(main).getShapes(Marker.class)) {
            // Exact double equality works here because markers are placed at the fix's own
            // coordinates.
            if (m.getPosition().latitude == lat && m.getPosition().longitude == lng) {
                return m;
            }
        }
        return null;
    }

    /** ジョブ8: 赤い領域に入る正確な gps 測位で住所付きの通知と送信、外へ戻ると安全の通知 */
    @Test
    public void accurateFixIntoRedZoneNotifiesAndSendsThenLeavingNotifiesIn() throws Exception {
        // Zone state -1 with base colour GRN makes everything outside safe and SQUARE the danger
        // area.
        MainActivity main = open(-1, "GRN", "walk").get();
        // A 5 m gps fix at the zone centre passes the walking accuracy rule.
        main.onLocationChanged(fix("gps", 5, 35.505, 139.255));
        idle();
        String text = notification().tickerText.toString();
        // Entering the red zone gives the geo_out_potential text with the looked-up address
        // appended.
        assertTrue(text, text.startsWith(app.getString(R.string.geo_out_potential)));
        assertTrue(text, text.contains("丸の内1丁目"));
        assertNotNull(markerAt(main, 35.505, 139.255));
        // The expected push payload is name, latitude and longitude joined by commas.
        assertTrue(pushesFor("rid-B").contains("A,35.505,139.255"));

        // 35.52,139.27 lies north-east of SQUARE, outside it.
        main.onLocationChanged(fix("gps", 5, 35.52, 139.27));
        idle();
        assertTrue(notification().tickerText.toString().startsWith(app.getString(R.string.geo_in_potential)));
        // Each accepted fix moves the position marker, so no marker is left at the old point.
        assertNull("前の位置マーカーは消える", markerAt(main, 35.505, 139.255));
        assertTrue(pushesFor("rid-B").contains("A,35.52,139.27"));
    }

    /** 精度の規則: 徒歩では 15 m の network 測位を捨て、電車では通す */
    @Test
    public void networkFixOf15mIgnoredWalkingButAcceptedByTrain() throws Exception {
        // First with move set to walk, a 15 m network fix is expected to give no notification, no
        // marker and no push.
        MainActivity walker = open(-1, "GRN", "walk").get();
        walker.onLocationChanged(fix("network", 15, 35.505, 139.255));
        idle();
        assertNull(notification());
        assertNull(markerAt(walker, 35.505, 139.255));
        assertTrue(pushesFor("rid-B").isEmpty());

        // With move set to train the same fix is accepted, so the accuracy limit depends on the
        // move setting.
        MainActivity rider = open(-1, "GRN", "train").get();
        rider.onLocationChanged(fix("network", 15, 35.505, 139.255));
        idle();
        assertTrue(notification().tickerText.toString().startsWith(app.getString(R.string.geo_out_potential)));
        assertNotNull(markerAt(rider, 35.505, 139.255));
        assertTrue(pushesFor("rid-B").contains("A,35.505,139.255"));
    }

    /** 基本色 RED: どの領域の外も危険エリア、緑の領域に入ると安全の通知 */
    @Test
    public void redBaseColourMakesOutsideAnOutArea() {
        // State 1 makes SQUARE green, while base colour RED makes any point outside every zone
        // red.
        MainActivity main = open(1, "RED", "walk").get();
        main.onLocationChanged(fix("gps", 5, 35.52, 139.27));
        idle();
        assertTrue(notification().tickerText.toString().startsWith(app.getString(R.string.geo_out_potential)));
        main.onLocationChanged(fix("gps", 5, 35.505, 139.255));
        idle();
        assertTrue(notification().tickerText.toString().startsWith(app.getString(R.string.geo_in_potential)));
    }

    /** ジョブ9: 裏に回ると TrackerService が領域を受け取り、通知と送信を続ける。再開で止まる */
    @Test
    public void pausedActivityHandsZonesToTrackerServiceWhichNotifiesAndSends() throws Exception {
        // The assertions below expect the activity's connection to configure this same service
        // instance.
        TrackerService service = bindTrackerService();
        ActivityController<MainActivity> controller = open(-1, "GRN", "walk");
        // Drains the stop records left by the first onResume, so the later getNextStoppedService
        // sees only the stop that resume causes.
        while (shadowOf(app).getNextStoppedService() != null) {
            // 起動時の onResume の停止は読み捨てる
        }
        // Pausing is expected to start TrackerService, whose connection hands over the zones and
        // settings and then calls startTracking.
        controller.pause();
        idle();
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // 接続で領域と設定を受け取り、追跡を始めている
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Registration for gps updates shows that startTracking ran.
        assertTrue(shadowOf(lm).getLocationUpdateListeners("gps").contains(service));
        // 画面の方は位置の更新を止めている（再開で戻る）
        assertFalse(shadowOf(lm).getLocationUpdateListeners("gps").contains(controller.get()));

        // サービス側の精度の規則: 徒歩で 15 m の network は捨てる
        service.onLocationChanged(fix("network", 15, 35.505, 139.255));
        idle();
        assertNull(notification());
        assertTrue(pushesFor("rid-B").isEmpty());

        // On the service path the entry text is out_notify rather than the activity's
        // geo_out_potential.
        service.onLocationChanged(fix("gps", 5, 35.505, 139.255));
        idle();
        String text = notification().tickerText.toString();
        assertTrue(text, text.startsWith(app.getString(R.string.out_notify)));
        assertTrue(text, text.contains("丸の内1丁目"));
        assertEquals(Arrays.asList("A,35.505,139.255"), pushesFor("rid-B"));
        // The tap intent carries the fix as the "lat" and "log" extras.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(35.505, tap.getDoubleExtra("lat", 0), 0);
        assertEquals(139.255, tap.getDoubleExtra("log", 0), 0);
        // 次の通知のタップはその地点を運ぶ
        service.onLocationChanged(fix("gps", 5, 35.52, 139.27));
        idle();
        // The tap intent follows the latest fix, so it now holds 35.52.
        assertEquals(35.52, shadowOf(notification().contentIntent).getSavedIntent().getDoubleExtra("lat", 0), 0);

        // Resuming stops the service and puts the activity back on gps updates.
        controller.resume();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(TrackerService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(shadowOf(lm).getLocationUpdateListeners("gps").contains(controller.get()));
    }

    /** 通知をタップすると lat/log 付きで MainActivity が開き、その地点に印が付く */
    @Test
    public void notificationTapOpensMainActivityAndMarksThePoint() {
        // A fix inside the red zone posts a notification whose tap intent points back to
        // MainActivity.
        ActivityController<MainActivity> controller = open(-1, "GRN", "walk");
        controller.get().onLocationChanged(fix("gps", 5, 35.505, 139.255));
        idle();
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(35.505, tap.getDoubleExtra("lat", 0), 0);
        assertEquals(139.255, tap.getDoubleExtra("log", 0), 0);

        // singleTop: 開いている画面には onNewIntent で届く（位置マーカーとは別の印）
        int before = map(controller.get()).getShapes(Marker.class).size();
        // Delivering the tap to the open activity adds exactly one marker, separate from the
        // position marker.
        controller.newIntent(tap);
        assertEquals(before + 1, map(controller.get()).getShapes(Marker.class).size());
        // 閉じていた場合は新しい画面が開いて印を付ける
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Marker mark = markerAt(opened, 35.505, 139.255);
        assertNotNull(mark);
        // The mark at the point must not use the currentmarker icon, which tells it apart from the
        // position marker.
        assertFalse(mark.icon != null && mark.icon.resourceId == R.drawable.currentmarker);

        // 次の通知のタップはその通知の地点を運ぶ（前の通知の地点ではない）
        controller.get().onLocationChanged(fix("gps", 5, 35.52, 139.27));
        idle();
        // The second fix replaces the tap extras with 35.52,139.27 rather than the first point.
        tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(35.52, tap.getDoubleExtra("lat", 0), 0);
        assertEquals(139.27, tap.getDoubleExtra("log", 0), 0);
    }
}
