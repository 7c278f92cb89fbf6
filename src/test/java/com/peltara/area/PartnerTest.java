/*
 * Robolectric tests for the watching side. Positions pushed by a partner are stored, judged
 * against that partner's saved zones, notified and checked again after 600 seconds, and launch
 * requests and answers travel between watcher and partner. One emulated device plays both sides by
 * rewriting name, registration id, receiver and sender in MainActivity's private preferences.
 * Notifications are read by id: 2 for zone changes, 10 for a stay, 9 for a launch still waiting, 3
 * for a launch by a partner and 4 for the answer.
 */
package com.peltara.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PartnerTest extends TestHost {

    // 赤いゾーン（正方形）
    static final String ZONE = "{\"dou\":[[[35.5,139.5],[35.5,139.515625],[35.515625,139.515625],[35.515625,139.5]]],"
            + "\"state\":[-1],\"zoom\":16.5}";

    /**
     * Preferences named after MainActivity's simple class name, which hold names, ids, partner
     * positions, launchflag and beforestate.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /** この端末を name として使う（二台目の端末の役は設定の切り替えで） */
    void device(String name, String receiver, String sender) {
        // The registration id is "rid-" plus the name, matching the ids that register() gives the
        // backend.
        prefs().edit().putString("name", name).putString("registration_id", "rid-" + name)
                .putString("receiver", receiver).putString("sender", sender).commit();
    }

    void register(String... names) {
        // Each name is registered as rid-<name>, so deliveries can be read with pushesFor.
        for (String n : names) BackendPost.post(app, "register.php", "name", n, "id", "rid-" + n);
    }

    void setting(String key, String value) {
        // Writes to default preferences, where these tests set allow and color1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    String s(int id) {
        return app.getString(id);
    }

    NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    String ticker(int id) {
        Notification n = shadowOf(nm()).getNotification(id);
        // Returns null when no notification with that id is showing.
        return n == null ? null : n.tickerText.toString();
    }

    ScheduledAlarm alarm() {
        // peek does not remove the alarm, so alarmIn600s can call it twice.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** 約600秒後に target へのアラームがあること。その intent の写しを返す */
    Intent alarmIn600s(Class<?> target) {
        // delay is the trigger time minus now. The alarm was set about 600 s earlier, so it must
        // fall in (590000, 600000] ms, which allows up to 10 s of test run time.
        long delay = alarm().triggerAtTime - System.currentTimeMillis();
        assertTrue("delay " + delay, delay > 590_000 && delay <= 600_000);
        // Copies the saved intent, so its extras can be read and it can be handed to a receiver.
        Intent intent = new Intent(shadowOf(alarm().operation).getSavedIntent());
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static GoogleMap map(Map activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static Marker marker(GoogleMap g, int icon) {
        for (Marker m : g.getShapes(Marker.class)) {
            // Returns the first marker whose icon has the given resource, or null.
            if (m.icon.resourceId == icon) return m;
        }
        return null;
    }

    static String at(LatLng p) {
        return p.latitude + "," + p.longitude;
    }

    static String now() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. For 5 March at 9:07 the text is "3/5 9:7",
        // the same format as the marker title.
        return (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE) + " "
                + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    String stored(String who) {
        SharedPreferences p = prefs();
        // Rebuilds the stored time for a sender in the same unpadded format as now().
        return p.getInt(who + "month", 0) + "/" + p.getInt(who + "day", 0) + " "
                + p.getInt(who + "hour", 0) + ":" + p.getInt(who + "minute", 0);
    }

    /** 相手の位置が Map で描いた赤いゾーンに: 保存、住所つき通知、10分後のアラーム、留まれば滞在通知 */
    @Test
    @Config(shadows = TestHost.GeocoderShadow.class)
    public void partnerPositionInDrawnZoneIsStoredNotifiedAndStayChecked() throws Exception {
        // W watches A and sends its own position to no one.
        device("W", "", "A");
        ActivityController<Map> c = Robolectric.buildActivity(Map.class).setup();
        GoogleMap g = map(c.get());
        // Pen mode makes map clicks add the corners of a new zone, here a square of 1/64 degree
        // per side.
        c.get().findViewById(R.id.pen_mode).performClick();
        g.click(new LatLng(35.5, 139.5));
        g.click(new LatLng(35.5, 139.515625));
        g.click(new LatLng(35.515625, 139.515625));
        g.click(new LatLng(35.515625, 139.5));
        // The marker whose icon is mark0 is the first corner.
        g.click(marker(g, R.drawable.mark0)); // 最初の点で閉じる
        // Pausing is expected to save the drawn zone, which the push below is judged against.
        c.pause();

        // 35.5078125,139.5078125 is the centre of the square: 35.5 plus half of 0.015625.
        GeocoderShadow.results = Arrays.asList(address(35.5078125, 139.5078125, "千代田区丸の内"));
        String before = now();
        // The payload is name, latitude and longitude joined by commas.
        push("A,35.5078125,139.5078125");
        // Coordinates are stored as text under the sender name plus lat and log.
        assertEquals("35.5078125,139.5078125", prefs().getString("Alat", "") + "," + prefs().getString("Alog", ""));
        // The clock may pass a minute boundary during the push, so either reading is accepted.
        assertTrue(stored("A").equals(before) || stored("A").equals(now()));
        String out = ticker(2);
        assertTrue(out, out.startsWith("A" + s(R.string.partner_out)));
        assertTrue(out, out.contains("千代田区丸の内"));
        // beforestate records the last judged state, which is -1 after entering the red zone.
        assertEquals(-1, prefs().getInt("beforestate", 1));

        // The stay alarm targets AlarmReceiver and carries the pushed position as lat and log
        // extras.
        Intent intent = alarmIn600s(AlarmReceiver.class);
        assertEquals(35.5078125, intent.getDoubleExtra("lat", 0), 0);
        assertEquals(139.5078125, intent.getDoubleExtra("log", 0), 0);

        // 10分後も40m以内 → 滞在通知
        new AlarmReceiver().onReceive(app, intent);
        // With no newer position since the alarm was set, the receiver posts partner_stays under
        // id 10.
        assertEquals("A" + s(R.string.partner_stays), ticker(10));
        // 動いた後に古いアラームが来れば滞在通知は消える
        push("A,35.51,139.51");
        // The stored position moved by 0.0021875 degrees of latitude, roughly 240 m, so replaying
        // the old alarm cancels id 10.
        new AlarmReceiver().onReceive(app, intent);
        assertNull(ticker(10));
    }

    /** 状態が変わったときだけ通知、ゾーン外は color1 で判断、他の名前は保存だけ、住所が取れなければその旨 */
    @Test
    @Config(shadows = TestHost.GeocoderShadow.class)
    public void onlyChangesOfStateAreNotifiedWithBaseColour() throws Exception {
        device("W", "", "A");
        // A's zones are stored under the sender name plus js, here the same red square.
        app.getSharedPreferences("preferenceTest", 0).edit().putString("Ajs", ZONE).commit();
        // While lookups fail, the notice carries something_wrong instead of an address.
        GeocoderShadow.fail = true;

        // B is not the watched sender, so its position is stored as Blat but no notice and no
        // alarm follow.
        push("B,35.5078125,139.5078125");
        assertEquals("35.5078125", prefs().getString("Blat", ""));
        assertNull(ticker(2));
        assertNull(alarm());

        push("A,35.6,139.6");            // ゾーン外・基本は緑
        assertNull(ticker(2));
        push("A,35.5078125,139.5078125"); // 赤いゾーンへ
        // The text is the name, partner_out, a newline and something_wrong.
        assertEquals("A" + s(R.string.partner_out) + "\n" + s(R.string.something_wrong), ticker(2));
        // Clearing notifications lets the next null check prove that nothing new was posted.
        nm().cancelAll();
        // 35.509,139.509 is still inside the square, whose top edge is at 35.515625, so the state
        // stays the same.
        push("A,35.509,139.509");         // 変化なし
        assertNull(ticker(2));
        GeocoderShadow.fail = false;
        push("A,35.6,139.6");            // 緑へ戻る
        assertTrue(ticker(2).startsWith("A" + s(R.string.partner_in)));
        // beforestate is 1 after the move back to green.
        assertEquals(1, prefs().getInt("beforestate", -1));

        setting("color1", "RED");
        nm().cancelAll();
        // With color1 RED the same outside point counts as out. The previous state was 1, so the
        // change is notified.
        push("A,35.6,139.6");            // 基本が赤ならゾーン外は外
        assertTrue(ticker(2).startsWith("A" + s(R.string.partner_out)));
    }

    /** 一つのサービスが続けて二つの位置を扱っても、ゾーンは保存どおりに判定される */
    @Test
    @Config(shadows = TestHost.GeocoderShadow.class)
    public void oneServiceJudgesEachPositionAgainstTheSavedZones() {
        device("W", "", "A");
        app.getSharedPreferences("preferenceTest", 0).edit().putString("Ajs", ZONE).commit();
        // Only create runs, and handleLocation is then called directly, twice on one instance.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        service.handleLocation("A", 35.6, 139.6);
        service.handleLocation("A", 35.5078125, 139.5078125);
        // The second call, at the zone centre, must still see the saved zone after the first call
        // outside it.
        assertTrue(ticker(2).startsWith("A" + s(R.string.partner_out)));
    }

    /** 滞在の確認は最後に届いた位置で: 動いた先に留まれば10分後に滞在通知 */
    @Test
    public void stayAlarmFollowsTheLatestPosition() throws Exception {
        device("W", "", "A");
        // No zones are saved for A, so only the stay alarm is exercised.
        push("A,35.6,139.6");
        push("A,35.7,139.7");
        // The next alarm carries the second position, 35.7, rather than 35.6.
        Intent intent = alarmIn600s(AlarmReceiver.class);
        assertEquals(35.7, intent.getDoubleExtra("lat", 0), 0);
        // No later position arrives, so the alarm finds A still in place and posts the stay
        // notice.
        new AlarmReceiver().onReceive(app, intent);
        assertEquals("A" + s(R.string.partner_stays), ticker(10));
    }

    /** 起動要求: Map の Launch → 相手に届き、相手のアプリが開いて OK を返し、答えが通知される */
    @Test
    public void launchReachesPartnerOpensItsAppAndAnswerIsNotified() throws Exception {
        // Both names are registered, so pushes to rid-W and rid-P can be read back.
        register("W", "P");
        device("W", "", "P");
        ActivityController<Map> c = Robolectric.buildActivity(Map.class).setup();
        // Clicking Launch is expected to push to P, set launchflag and schedule the LaunchReceiver
        // check.
        c.get().findViewById(R.id.launch).performClick();
        idle();
        c.pause();
        assertEquals(Arrays.asList("W,launch"), pushesFor("rid-P"));
        assertEquals("true", prefs().getString("launchflag", ""));
        Intent waiting = alarmIn600s(LaunchReceiver.class);
        // Fired before any answer, with launchflag still "true", the check posts launch_waiting
        // under id 9.
        new LaunchReceiver().onReceive(app, waiting); // まだ答えがない
        assertEquals(s(R.string.launch_waiting), ticker(9));

        // 相手の端末
        device("P", "W", "");
        // On P, a launch from its receiver W opens MainActivity, posts launched_by under id 3 and
        // answers OK to W.
        push("W,launch");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("W" + s(R.string.launched_by), ticker(3));
        assertEquals(Arrays.asList("P,launchreturn,OK"), pushesFor("rid-W"));

        // 見守る側に答えが届く
        device("W", "", "P");
        // The OK answer sets launchflag to "false" and posts launch_ok under id 4.
        push("P,launchreturn,OK");
        assertEquals("false", prefs().getString("launchflag", ""));
        assertEquals(s(R.string.launch_ok), ticker(4));
        new LaunchReceiver().onReceive(app, waiting);
        // After the answer, notification 9 is expected to be gone.
        assertNull(ticker(9));
    }

    /** forbid や receiver 以外からの要求には NO を返し何も開かない。相手未設定なら送らない */
    @Test
    public void launchIsRefusedWhenForbiddenOrFromAnotherName() throws Exception {
        register("W", "X", "P");
        device("P", "W", "");
        // allow set to forbid refuses even W, who is P's receiver.
        setting("allow", "forbid");
        push("W,launch");
        assertEquals(Arrays.asList("P,launchreturn,NO"), pushesFor("rid-W"));
        setting("allow", "allow");
        // X is not P's receiver, so it is refused while launches are allowed.
        push("X,launch");
        assertEquals(Arrays.asList("P,launchreturn,NO"), pushesFor("rid-X"));
        // Neither refusal opens an activity or posts id 3.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ticker(3));

        device("W", "", "P");
        // A NO answer posts launch_no under id 4.
        push("P,launchreturn,NO");
        assertEquals(s(R.string.launch_no), ticker(4));

        // 見守る相手がいなければ Launch は何もしない
        device("W", "", "");
        // Removing launchflag lets the "" default show that Launch never wrote it.
        prefs().edit().remove("launchflag").commit();
        ActivityController<Map> c = Robolectric.buildActivity(Map.class).setup();
        c.get().findViewById(R.id.launch).performClick();
        idle();
        c.pause();
        // With an empty sender, Launch sets no flag, schedules no alarm and sends nothing.
        assertEquals("", prefs().getString("launchflag", ""));
        assertNull(alarm());
        assertTrue(pushesFor("rid-P").isEmpty());
    }

    /** Map は相手の最後の位置と時刻で開き、開いている間に届いた位置はタイマー一回で出る */
    @Test
    public void mapOpensOnPartnerPositionAndFollowsNewOnes() throws Exception {
        device("W", "", "A");
        // Seeds a stored position and time for A, so the map opens at that point.
        prefs().edit().putString("Alat", "35.5").putString("Alog", "139.25").putInt("Amonth", 3)
                .putInt("Aday", 5).putInt("Ahour", 9).putInt("Aminute", 7).commit();
        ActivityController<Map> c = Robolectric.buildActivity(Map.class).setup();
        GoogleMap g = map(c.get());
        Marker m = marker(g, R.drawable.loc);
        // The camera and the loc marker both start at the stored point.
        assertEquals("35.5,139.25", at(g.getCameraPosition().target));
        assertEquals("35.5,139.25", at(m.getPosition()));
        // The stored month 3, day 5, hour 9 and minute 7 become "3/5 9:7".
        assertEquals("3/5 9:7", m.getTitle());

        push("A,35.51,139.26");
        // The marker update comes from a timer, so the loop polls for up to 5 s and calls idle
        // between sleeps to run the posted update.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!at(m.getPosition()).equals("35.51,139.26") && System.nanoTime() < end) {
            Thread.sleep(50);
            idle();
        }
        c.pause();
        assertEquals("35.51,139.26", at(m.getPosition()));
        // The title now matches the time stored when the push was handled.
        assertEquals(stored("A"), m.getTitle());
    }
}
