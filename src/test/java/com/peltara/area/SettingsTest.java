/*
 * Checks that each preference screen opens from its host screen and that its summaries track both
 * the stored values and new choices. Each test first seeds the default preferences. It then
 * triggers the host's menu item or button and uses opened to start the exact Intent the host
 * fired. choose taps a row and picks an option in the dialog that appears. After each pick, the
 * test reads back both the stored string and the summary. TestHost starts the backend and sets the
 * server preference before each test.
 */
package com.peltara.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends TestHost {

    /**
     * The screens under test read and write these preferences, so tests seed them before building
     * any activity.
     */
    SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** from が開こうとした画面を、その Intent のまま開く */
    <T extends Activity> T opened(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the recorded Intent, so each launch can be opened only
        // once. The not-null check makes a missing launch fail here rather than with a
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building from the captured Intent passes on whatever extras the host put on it. setup()
        // runs the activity through to resumed.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** 利用者の操作: 設定画面で項目 position をタップし、出た一覧の index 番目を選ぶ */
    static void choose(PreferenceActivity screen, int position, int index) {
        ListView list = screen.getListView();
        // The position doubles as the row id. Clicking the row makes the preference show its
        // choice dialog.
        list.performItemClick(null, position, position);
        // Lets the dialog appear before it is fetched as the latest one.
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // Runs any main-looper work queued by the pick before the test reads the preferences or
        // the summaries.
        idle();
    }

    static String summary(PreferenceActivity screen, String key) {
        CharSequence s = screen.findPreference(key).getSummary();
        // Keeps a missing summary as null, so an assertion reports it instead of throwing.
        return s == null ? null : s.toString();
    }

    /** 設定 (color, move): MainActivity のメニューから開き、保存値の説明、選び直すと説明も値も変わる */
    @Test
    public void mainMenuOpensSettingsWhoseSummariesFollowChoices() {
        // commit() writes synchronously, so the values are in place before the activity reads
        // them.
        defaults().edit().putString("color", "RED").putString("move", "train").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = opened(main.get(), SettingsActivity.class);
        assertEquals(app.getString(R.string.red), summary(settings, "color"));
        assertEquals(app.getString(R.string.train), summary(settings, "move"));

        // Row 0 is color and row 1 is move. Option 0 stores GRN and option 1 stores RED, as the
        // assertions below check.
        choose(settings, 0, 0);   // 緑
        assertEquals("GRN", defaults().getString("color", ""));
        assertEquals(app.getString(R.string.green), summary(settings, "color"));
        choose(settings, 1, 0);   // 徒歩
        assertEquals("walk", defaults().getString("move", ""));
        assertEquals(app.getString(R.string.walk), summary(settings, "move"));
        // Checks color again after changing move, to show that one pick leaves the other summary
        // alone.
        assertEquals(app.getString(R.string.green), summary(settings, "color"));

        choose(settings, 0, 1);   // 赤に戻す
        choose(settings, 1, 1);   // 電車に戻す
        // Both rows are picked before asserting, so this checks that back-to-back dialogs each
        // apply their own pick.
        assertEquals("train", defaults().getString("move", ""));
        assertEquals(app.getString(R.string.red), summary(settings, "color"));
        assertEquals(app.getString(R.string.train), summary(settings, "move"));
    }

    /** 相手の色 (color1): Map のメニューから開く。見守る相手が未設定でも Map は開く */
    @Test
    public void mapMenuOpensSettings1WhoseSummaryFollowsChoice() {
        defaults().edit().putString("color1", "RED").commit();
        // No sender is stored, so this also checks that Map still starts with no watched party.
        ActivityController<Map> map = Robolectric.buildActivity(Map.class).setup();
        try {
            shadowOf(map.get()).clickMenuItem(R.id.settings_1);
            Settings1Activity settings = opened(map.get(), Settings1Activity.class);
            assertEquals(app.getString(R.string.red), summary(settings, "color1"));
            choose(settings, 0, 0);
            assertEquals("GRN", defaults().getString("color1", ""));
            assertEquals(app.getString(R.string.green), summary(settings, "color1"));
            choose(settings, 0, 1);
            assertEquals(app.getString(R.string.red), summary(settings, "color1"));
        } finally {
            // Runs even when an assertion fails, so the Map is always taken down to destroyed.
            map.pause().stop().destroy();
        }
    }

    /** 起動の許可 (allow): GcmActivity の設定ボタンから開く */
    @Test
    public void gcmSettingsButtonOpensSenderSettingsWhoseSummaryFollowsChoice() throws Exception {
        // The version code comes from the installed package, so the stored appVersion equals the
        // running one.
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // Seeds the preferences file named after MainActivity with a name, a registration id and
        // the current version.
        app.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit()
                .putString("name", "太郎").putString("registration_id", "id-taro").putInt("appVersion", version).commit();
        defaults().edit().putString("allow", "forbid").commit();
        GcmActivity gcm = Robolectric.buildActivity(GcmActivity.class).setup().get();
        gcm.findViewById(R.id.settings).performClick();
        SenderSettings settings = opened(gcm, SenderSettings.class);
        // The summary here is a separate string resource rather than the option's own label,
        // unlike color and move.
        assertEquals(app.getString(R.string.forbid_summary), summary(settings, "allow"));
        choose(settings, 0, 0);
        assertEquals("allow", defaults().getString("allow", ""));
        assertEquals(app.getString(R.string.allow_summary), summary(settings, "allow"));
        choose(settings, 0, 1);
        assertEquals(app.getString(R.string.forbid_summary), summary(settings, "allow"));
    }
}
