/*
 * Tests zone editing on MainActivity's map and on Map, through taps on the map's click method and
 * inspection of getShapes. The pen traces vertices and closes a loop by tapping a vertex marker.
 * The eraser removes path points or whole zones, and the fill modes mark a zone safe or out. Zone
 * shapes, states and zoom are saved on pause or per edit and restored by a new screen, and they
 * survive recreation without being drawn twice. Other tests cover address search through the
 * GeocoderShadow, the camera button, and which screen each menu item or button launches.
 * Coordinates are chosen so that == comparisons on positions are exact.
 */
package com.peltara.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.widget.SearchView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZonesTest extends TestHost {

    // 正方形: 緯度 a..b・経度 a+104..b+104（float で正確な値）。B は A の内側
    static final double[] A = sq(35.25, 35.75), B = sq(35.375, 35.625);

    /**
     * Lists the square's corners in order around it. For example, sq(35.25, 35.75) gives
     * (35.25,139.25), (35.25,139.75), (35.75,139.75), (35.75,139.25).
     */
    static double[] sq(double a, double b) {
        return new double[] {a, a + 104, a, b + 104, b, b + 104, b, a + 104};
    }

    /**
     * Reassigned by every openMain call, so after a second call they refer to the new screen.
     */
    ActivityController<MainActivity> mc;
    MainActivity main;

    GoogleMap openMain() {
        mc = Robolectric.buildActivity(MainActivity.class).setup();
        main = mc.get();
        return mapOf(main, R.id.fragment);
    }

    /** ペンで A とその内側の B を描く */
    GoogleMap drawAB() {
        GoogleMap map = openMain();
        click(main, R.id.imageButtonPen);
        loop(map, 0, A);
        loop(map, 0, B);
        return map;
    }

    static GoogleMap mapOf(Activity a, int id) {
        return ((MapFragment) a.getFragmentManager().findFragmentById(id)).getMap();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static Marker markerAt(GoogleMap map, double lat, double lng) {
        for (Marker m : map.getShapes(Marker.class)) {
            // Exact equality works because the tapped coordinates come back unchanged. Returns
            // null when no marker matches.
            if (m.getPosition().latitude == lat && m.getPosition().longitude == lng) return m;
        }
        return null;
    }

    /** 点を順にタップし、index 番目の点のマーカーをタップ */
    static void loop(GoogleMap map, int index, double... c) {
        for (int i = 0; i < c.length; i += 2) map.click(new LatLng(c[i], c[i + 1]));
        // Tapping the marker of an existing vertex is what closes, or fails to close, the loop.
        map.click(markerAt(map, c[2 * index], c[2 * index + 1]));
    }

    static int count(GoogleMap map, Class<?> type) {
        return map.getShapes(type).size();
    }

    static Polygon polygonOf(GoogleMap map, double[] zone) {
        // Matches on the first vertex's latitude. A and B start at 35.25 and 35.375, so they never
        // match each other.
        for (Polygon p : map.getShapes(Polygon.class)) if (p.points.get(0).latitude == zone[0]) return p;
        return null;
    }

    static void moveCamera(GoogleMap map, double lat, double lng) {
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(12f).build()));
    }

    static void assertCamera(GoogleMap map, double lat, double lng) {
        // A delta of 0 demands the exact coordinates.
        assertEquals(lat, map.getCameraPosition().target.latitude, 0);
        assertEquals(lng, map.getCameraPosition().target.longitude, 0);
    }

    String saved(String key) {
        // The screens save zones as JSON strings in the "preferenceTest" file, under "js" for
        // MainActivity and sender+"js" for Map.
        return app.getSharedPreferences("preferenceTest", Context.MODE_PRIVATE).getString(key, "");
    }

    /** 相手 A とその最終位置を置いて Map を開く */
    ActivityController<Map> openMap() {
        // With sender "A", Map reads Alat/Alog as the sender's last position and saves under
        // "Ajs".
        app.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit()
                .putString("sender", "A").putString("Alat", "35.5").putString("Alog", "139.25").commit();
        return Robolectric.buildActivity(Map.class).setup();
    }

    /** ペン: 経路が閉じると赤い領域、外側の領域は先頭で内側が穴。交差・一部重なり・3 点未満は捨てる */
    @Test
    public void penDrawsZonesAndDiscardsInvalidLoops() {
        GoogleMap map = openMain();
        click(main, R.id.imageButtonPen);
        // Taps B's four corners without closing the loop.
        for (int i = 0; i < 8; i += 2) map.click(new LatLng(B[i], B[i + 1]));
        assertEquals(5, count(map, Marker.class)); // 現在地 + 4 点
        // Four open points are joined by three segments.
        assertEquals(3, count(map, Polyline.class));
        map.click(markerAt(map, B[0], B[1]));
        assertEquals(0, count(map, Polyline.class));
        // A newly closed zone starts with state -1.
        assertEquals(Arrays.asList(-1), main.zoneStates);
        assertEquals(0x44FF0000, polygonOf(map, B).getFillColor());

        // A is drawn after B and surrounds it, yet becomes zone 0 with B as its hole.
        loop(map, 0, A);
        assertEquals(A[0], main.zones.get(0).get(0).getPosition().latitude, 0);
        assertEquals(B[0], polygonOf(map, A).holes.get(0).get(0).latitude, 0);

        double[][] bad = {{36, 139, 36.5, 139.5, 36, 139.5, 36.5, 139}, // 交差
            {35.3125, 139.3125, 35, 139, 35, 139.3125}, // 1 点が A の中
            {35.125, 139, 35.125, 139.5, 35.875, 139.5, 35.875, 139}, // A の角が輪の中
            {36, 139, 36.5, 139.5, 36, 140}}; // 2 点目で閉じると 2 点だけ残る
        for (int i = 0; i < bad.length; i++) {
            // i / 3 closes on vertex 0 for the first three loops and on vertex 1 for the last.
            loop(map, i / 3, bad[i]);
            // 9 = the current position + 4 corners of A + 4 of B. Every rejected loop leaves no
            // markers.
            assertEquals(9, count(map, Marker.class)); // 現在地 + A・B の頂点だけ
            assertEquals(0, count(map, Polyline.class));
            assertEquals(2, main.zones.size());
        }
    }

    /** 消しゴム: 経路の中間点は両隣をつなぐ、領域の頂点は領域を消し外側を穴なしで描き直す */
    @Test
    public void eraserJoinsNeighboursAndDeletesZone() {
        GoogleMap map = drawAB();
        // Adds open points at longitude 140, 140.125, 140.25 and 140.375, joined by three
        // polylines.
        for (double lng = 140; lng < 140.5; lng += 0.125) map.click(new LatLng(36, lng));
        click(main, R.id.imageButtonEraser);
        map.click(markerAt(map, 36, 140.125));
        assertEquals(2, count(map, Polyline.class));
        // Erasing 140.125 makes the path's second point 140.25, leaving two segments.
        assertEquals(140.25, main.pathPolylines.get(0).points.get(1).longitude, 0);

        // Erasing one vertex of B removes all of B's markers and its polygon.
        map.click(markerAt(map, B[0], B[1]));
        assertEquals(null, markerAt(map, B[2], B[3]));
        assertEquals(1, count(map, Polygon.class));
        assertEquals(0, polygonOf(map, A).holes.size());
        assertEquals(0x44FF0000, polygonOf(map, A).getFillColor());
    }

    /** 塗り: いちばん内側の領域が安全（緑）・危険（赤）に。一時停止で領域・状態・ズームを保存し、新しい画面が描き直す */
    @Test
    public void fillMarksInnermostZoneAndPauseKeepsZones() {
        GoogleMap map = drawAB();
        click(main, R.id.imageButtonFillSafe);
        // 35.5,139.5 lies inside both zones, and only the innermost, B, changes.
        map.click(new LatLng(35.5, 139.5));
        assertEquals(Arrays.asList(-1, 1), main.zoneStates);
        assertEquals(0x44008000, polygonOf(map, B).getFillColor());
        // 35.3,139.3 lies inside A but outside B.
        map.click(new LatLng(35.3, 139.3)); // A だけ
        assertEquals(Arrays.asList(1, 1), main.zoneStates);
        click(main, R.id.imageButtonFillOut);
        map.click(new LatLng(35.5, 139.5));
        assertEquals(Arrays.asList(1, -1), main.zoneStates);
        assertEquals(0x44FF0000, polygonOf(map, B).getFillColor());

        moveCamera(map, 35, 139);
        // Pause starts and binds TrackerService, so a bound instance must be registered first.
        bindTrackerService();
        mc.pause();
        // The camera zoom of 12 set above is saved along with the states.
        assertTrue(saved("js"), saved("js").contains("\"state\":[1,-1],\"zoom\":12.0"));
        // The new screen must restore the states, the zoom, A's hole and both fills from the saved
        // JSON.
        map = openMain();
        assertEquals(Arrays.asList(1, -1), main.zoneStates);
        assertEquals(12f, map.getCameraPosition().zoom, 0);
        assertEquals(0x44008000, polygonOf(map, A).getFillColor());
        assertEquals(1, polygonOf(map, A).holes.size());
        assertEquals(0x44FF0000, polygonOf(map, B).getFillColor());
    }

    /** 画面の作り直し（回転など）: 保持された地図に領域は一度だけ描かれ、タップは新しい画面に届く */
    @Test
    public void recreatedScreensDrawZonesOnceAndTakeTaps() {
        drawAB();
        bindTrackerService();
        mc.recreate();
        main = mc.get();
        GoogleMap map = mapOf(main, R.id.fragment);
        // Two polygons means the retained map got A and B once, not again on recreation.
        assertEquals(2, count(map, Polygon.class));
        click(main, R.id.imageButtonFillSafe);
        map.click(new LatLng(35.5, 139.5));
        assertEquals(Arrays.asList(-1, 1), main.zoneStates);

        ActivityController<Map> c = openMap();
        click(c.get(), R.id.pen_mode);
        loop(mapOf(c.get(), R.id.map), 0, A);
        c.recreate();
        assertEquals(1, count(mapOf(c.get(), R.id.map), Polygon.class));
        c.pause();
    }

    /** Map: 同じ編集が sender+"js" に毎回保存され、開き直すと戻る */
    @Test
    public void mapEditorSavesEachEditAndRestores() {
        ActivityController<Map> c = openMap();
        GoogleMap map = mapOf(c.get(), R.id.map);
        click(c.get(), R.id.pen_mode);
        loop(map, 0, A);
        // The zone is saved right after the loop closes, before any pause.
        assertTrue(saved("Ajs").contains("\"state\":[-1]"));
        loop(map, 0, B);
        assertEquals(1, polygonOf(map, A).holes.size());
        click(c.get(), R.id.safe_mode);
        map.click(new LatLng(35.5, 139.5));
        // 35.375,139.375 is B's first vertex, and [-1,1] means A is out and B is safe.
        assertTrue(saved("Ajs"), saved("Ajs").contains("[35.375,139.375]") && saved("Ajs").contains("[-1,1]"));
        c.pause();

        // A fresh Map restores the zones from the Ajs saved above.
        c = Robolectric.buildActivity(Map.class).setup();
        map = mapOf(c.get(), R.id.map);
        assertEquals(1, polygonOf(map, A).holes.size());
        assertEquals(0x44FF0000, polygonOf(map, A).getFillColor());
        assertEquals(0x44008000, polygonOf(map, B).getFillColor());
        click(c.get(), R.id.eraser_mode);
        map.click(markerAt(map, B[0], B[1]));
        assertEquals(0, polygonOf(map, A).holes.size());
        // After erasing B, the save holds only A's state and none of B's coordinates.
        assertTrue(saved("Ajs"), saved("Ajs").contains("[-1]") && !saved("Ajs").contains("35.375"));
        c.pause();
    }

    /** 住所検索: カメラがジオコーダーの一致へ、失敗はトースト */
    @Test
    @Config(shadows = TestHost.GeocoderShadow.class)
    public void searchMovesCameraOrToasts() {
        GoogleMap map = openMain();
        // Every search returns this one match unless fail makes the geocoder throw.
        GeocoderShadow.results = Arrays.asList(address(34.5, 135.5, "大阪"));
        search(main, R.id.menu_search, false);
        assertCamera(map, 34.5, 135.5);
        search(main, R.id.menu_search, true);
        // MainActivity and Map show different toast messages when the geocoder fails.
        assertEquals(main.getString(R.string.search_pre_failed), ShadowToast.getTextOfLatestToast());

        ActivityController<Map> c = openMap();
        search(c.get(), R.id.search, false);
        assertCamera(mapOf(c.get(), R.id.map), 34.5, 135.5);
        search(c.get(), R.id.search, true);
        assertEquals(main.getString(R.string.can_not_find_address), ShadowToast.getTextOfLatestToast());
        c.pause();
    }

    static void search(Activity a, int item, boolean fail) {
        // Passing true to setQuery submits the query, which starts the geocoder lookup.
        GeocoderShadow.fail = fail;
        ((SearchView) shadowOf(a).getOptionsMenu().findItem(item).getActionView()).setQuery("大阪", true);
    }

    /** 現在地へ: MainActivity は最後に受け入れた測位へ、Map は相手の保存位置へ戻る */
    @Test
    public void cameraButtonReturnsToPosition() {
        GoogleMap map = openMain();
        // 10 is within what the screen accepts, and 80 is rejected per the comment below.
        main.onLocationChanged(fix(35.5, 139.25, 10));
        main.onLocationChanged(fix(34, 135, 80)); // 精度が悪いので使わない
        moveCamera(map, 33, 130);
        click(main, R.id.camera);
        assertCamera(map, 35.5, 139.25);
        // The camera button also sets zoom 12.
        assertEquals(12f, map.getCameraPosition().zoom, 0);

        ActivityController<Map> c = openMap();
        map = mapOf(c.get(), R.id.map);
        moveCamera(map, 33, 130);
        click(c.get(), R.id.camera);
        // Map returns to the Alat/Alog values that openMap stored.
        assertCamera(map, 35.5, 139.25);
        c.pause();
    }

    static Location fix(double lat, double lng, float accuracy) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        return l;
    }

    /** メニューとボタンは名前どおりの画面を開く */
    @Test
    public void menuItemsAndButtonsOpenTheirScreens() {
        openMain();
        shadowOf(main).clickMenuItem(R.id.menu_share);
        assertOpened(main, GcmActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertOpened(main, SettingsActivity.class);
        click(main, R.id.share);
        assertOpened(main, GcmActivity.class);
        click(main, R.id.finish);
        assertTrue(main.isFinishing());

        ActivityController<Map> c = openMap();
        Map m = c.get();
        shadowOf(m).clickMenuItem(R.id.registration_id_button);
        assertOpened(m, GcmActivity.class);
        click(m, R.id.share);
        assertOpened(m, GcmActivity.class);
        // The Map is paused before the finish button is pressed.
        c.pause();
        click(m, R.id.finish);
        assertTrue(m.isFinishing());
    }

    static void assertOpened(Activity a, Class<?> screen) {
        // Each call consumes the next recorded launch, so the asserts must follow the order of the
        // clicks.
        assertEquals(screen.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
