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

    SharedPreferences prefs() {
        return app.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /** 名前のダイアログに name を入れて OK を押す */
    GcmActivity register(String name) {
        GcmActivity gcm = Robolectric.buildActivity(GcmActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(2131165272)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return gcm;
    }

    @Test
    public void newNicknameIsCheckedRegisteredAndShown() throws Exception {
        GcmActivity gcm = register("太郎");
        assertEquals("太郎", ((TextView) gcm.findViewById(R.id.textView_name)).getText().toString());
        assertEquals("太郎", prefs().getString("name", ""));
        String id = prefs().getString("registration_id", "");
        assertFalse(id.isEmpty());
        // バックエンドはその名前をその登録IDで覚えている: 名前は使用済み、その名前宛ての起動要求は id に届く
        assertEquals("already", BackendPost.post(app, "kakunin.php", "name", "太郎"));
        BackendPost.post(app, "launch.php", "name", "花子", "sender", "太郎", "id", "x");
        assertEquals("[花子,launch]", pushesFor(id).toString());
    }
}
