/*
 * Robolectric tests for GcmActivity's nickname registration, re-registration, unset and
 * partner-name dialogs. Helpers seed and read MainActivity's private preferences, answer the name
 * dialog and click screen buttons. The backend is queried through BackendPost. kakunin.php is
 * expected to answer "already" for a taken name and "OK" for a free one. launch.php pushes a
 * launch request to the id registered for a name, so the receiving id proves which registration
 * the backend holds.
 */
package com.peltara.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GcmActivityTest extends TestHost {

    /**
     * The same preferences file MainActivity's simple class name names, where the name, ids and
     * partner names live.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /** 登録済みの状態を保存する（version はその登録をしたアプリの versionCode） */
    void stored(String name, String id, int version) {
        // Seeds an already registered state, so GcmActivity skips the name dialog.
        prefs().edit().putString("name", name).putString("registration_id", id)
                .putInt("appVersion", version).commit();
    }

    /** 名前のダイアログに name を入れて OK を押す */
    GcmActivity register(String name) {
        // setup shows the name dialog straight away when no name is stored, and it is taken as the
        // latest dialog.
        GcmActivity gcm = Robolectric.buildActivity(GcmActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editText_name)).setText(name);
        // The positive button starts the name check and registration, and idle lets that
        // background work finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return gcm;
    }

    /** 画面のボタンを押して開いたダイアログ */
    AlertDialog dialogOf(GcmActivity gcm, int button) {
        gcm.findViewById(button).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    String text(GcmActivity gcm, int id) {
        return ((TextView) gcm.findViewById(id)).getText().toString();
    }

    /** name 宛ての起動要求をバックエンドに送る（name の登録IDに届く） */
    String launchTo(String name) {
        // The sender name 花子 and id "x" are arbitrary. Only the target name decides who receives
        // the push.
        return BackendPost.post(app, "launch.php", "name", "花子", "sender", name, "id", "x");
    }

    @Test
    public void newNicknameIsCheckedRegisteredAndShown() throws Exception {
        GcmActivity gcm = register("太郎");
        assertEquals("太郎", text(gcm, R.id.textView_name));
        assertEquals("太郎", prefs().getString("name", ""));
        // A non-empty id shows that push registration succeeded before the name was saved.
        String id = prefs().getString("registration_id", "");
        assertFalse(id.isEmpty());
        // バックエンドはその名前をその登録IDで覚えている: 名前は使用済み、その名前宛ての起動要求は id に届く
        assertEquals("already", BackendPost.post(app, "kakunin.php", "name", "太郎"));
        launchTo("太郎");
        // A one-element push list prints as "[花子,launch]", which is the sender name followed by
        // launch.
        assertEquals("[花子,launch]", pushesFor(id).toString());
    }

    /** 名前の確認の "already" と "blank"、ダイアログの取消: 画面を閉じ、何も登録しない */
    @Test
    public void takenOrBlankNameClosesWithToastAndRegistersNothing() throws Exception {
        // The name is taken in advance under another id, so the check answers "already".
        BackendPost.post(app, "register.php", "name", "太郎", "id", "other");
        GcmActivity gcm = register("太郎");
        // A taken name closes the screen, shows already_registered and stores no registration id.
        assertTrue(gcm.isFinishing());
        assertEquals(app.getString(R.string.already_registered), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("registration_id", ""));
        launchTo("太郎");
        // The backend still routes 太郎 to the earlier id "other".
        assertEquals("[花子,launch]", pushesFor("other").toString());

        // A blank name closes the screen with the blank toast.
        gcm = register("");
        assertTrue(gcm.isFinishing());
        assertEquals(app.getString(R.string.blank), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("registration_id", ""));
        // Nothing was registered under "", so launch.php answers "error".
        assertEquals("error", launchTo(""));

        // Cancelling the name dialog also finishes the activity and leaves name empty.
        gcm = Robolectric.buildActivity(GcmActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(gcm.isFinishing());
        assertEquals("", prefs().getString("name", ""));
    }

    /** 通信できずプッシュの登録IDが取れなければ、名前は登録も保存もされない */
    @Test
    public void nameIsNotRegisteredWithoutPushRegistration() throws Exception {
        // A null active network means push registration cannot get an id.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        register("太郎");
        assertEquals("", prefs().getString("name", ""));
        // Without an id the name was never sent, so the backend still reports it as free.
        assertEquals("OK", BackendPost.post(app, "kakunin.php", "name", "太郎"));
    }

    /** 古い版の登録は reregister.php（旧IDを pid）で新しいIDに置き換わり、プッシュは新IDに届く */
    @Test
    public void registrationOfOlderVersionIsReplaced() throws Exception {
        // Version 0 is older than the app's versionCode, so opening the screen re-registers
        // automatically.
        stored("太郎", "old-id", 0);
        BackendPost.post(app, "register.php", "name", "太郎", "id", "old-id");
        GcmActivity gcm = Robolectric.buildActivity(GcmActivity.class).setup().get();
        idle();
        String id = prefs().getString("registration_id", "");
        // A new id replaces old-id in preferences.
        assertNotEquals("old-id", id);
        assertFalse(id.isEmpty());
        // appVersion now holds the current versionCode, 1.
        assertEquals(1, prefs().getInt("appVersion", 0));
        assertEquals("太郎", text(gcm, R.id.textView_name));
        // 代役は pid がその名前の旧IDのときだけ置き換える
        launchTo("太郎");
        // Only the new id receives the push, and old-id receives nothing.
        assertEquals("[花子,launch]", pushesFor(id).toString());
        assertTrue(pushesFor("old-id").isEmpty());
    }

    /** 相手の名前: 取消では元のまま、OK で保存・表示され、次に開いた画面にも出る */
    @Test
    public void receiverAndSenderNamesAreStoredAndShown() {
        stored("太郎", "id1", 1);
        prefs().edit().putString("receiver", "母").putString("sender", "父").commit();
        GcmActivity gcm = Robolectric.buildActivity(GcmActivity.class).setup().get();
        // Row i pairs the button that opens a dialog with the label that shows the name. names[i]
        // gives the key, the stored name and the typed name.
        int[][] cases = {{R.id.receiver_set, R.id.textView_receiver}, {R.id.sender_set, R.id.textView_sender}};
        String[][] names = {{"receiver", "母", "花子"}, {"sender", "父", "次郎"}};
        for (int i = 0; i < 2; i++) {
            String key = names[i][0], old = names[i][1], typed = names[i][2];
            assertEquals(old, text(gcm, cases[i][1]));
            AlertDialog dialog = dialogOf(gcm, cases[i][0]);
            EditText field = (EditText) dialog.findViewById(R.id.editText_name);
            // The dialog opens already filled with the stored name.
            assertEquals(old, field.getText().toString());
            field.setText(typed);
            // Cancelling keeps both the stored value and the label, even though text was typed.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals(old, prefs().getString(key, ""));
            assertEquals(old, text(gcm, cases[i][1]));

            // A fresh dialog is opened for the positive case because the previous one was
            // dismissed.
            dialog = dialogOf(gcm, cases[i][0]);
            ((EditText) dialog.findViewById(R.id.editText_name)).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(typed, prefs().getString(key, ""));
            assertEquals(typed, text(gcm, cases[i][1]));
        }
        // A new activity reads the saved names back from preferences.
        GcmActivity again = Robolectric.buildActivity(GcmActivity.class).setup().get();
        assertEquals("花子", text(again, R.id.textView_receiver));
        assertEquals("次郎", text(again, R.id.textView_sender));
    }

    @Test
    public void unsetClearsNameAndCloses() {
        stored("太郎", "id1", 1);
        GcmActivity gcm = Robolectric.buildActivity(GcmActivity.class).setup().get();
        // Unset is expected to blank the name, finish the screen and show a toast.
        gcm.findViewById(R.id.unset).performClick();
        idle();
        // The "x" default means the check passes only when name was written as "", not removed.
        assertEquals("", prefs().getString("name", "x"));
        assertTrue(gcm.isFinishing());
        assertEquals("登録を解除しました", ShadowToast.getTextOfLatestToast());
    }

    /** 解除の後に開くと名前のない状態: 新しい名前が登録され、表示される */
    @Test
    public void newNameAfterUnsetIsRegistered() throws Exception {
        // Registers 太郎, then unsets it on the same screen, so the next open shows the name dialog
        // again.
        register("太郎").findViewById(R.id.unset).performClick();
        idle();
        GcmActivity gcm = register("次郎");
        assertEquals("次郎", text(gcm, R.id.textView_name));
        assertEquals("次郎", prefs().getString("name", ""));
        launchTo("次郎");
        // The launch for the new name must reach whatever id is stored after the second
        // registration.
        assertEquals("[花子,launch]", pushesFor(prefs().getString("registration_id", "")).toString());
    }

    @Test
    public void mapAndSettingsButtonsOpenTheirScreens() {
        stored("太郎", "id1", 1);
        prefs().edit().putString("sender", "父").commit();
        GcmActivity gcm = Robolectric.buildActivity(GcmActivity.class).setup().get();
        // The map button opens Map and the settings button opens SenderSettings.
        gcm.findViewById(R.id.map).performClick();
        assertEquals(Map.class.getName(), shadowOf(gcm).getNextStartedActivity().getComponent().getClassName());
        gcm.findViewById(R.id.settings).performClick();
        assertEquals(SenderSettings.class.getName(), shadowOf(gcm).getNextStartedActivity().getComponent().getClassName());
    }
}
