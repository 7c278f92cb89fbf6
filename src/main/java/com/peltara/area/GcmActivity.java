/*
 * Main screen for registering this device with Google Cloud Messaging under a user-chosen name and
 * for editing the receiver and sender names. onCreate reads the preferences file named after
 * MainActivity. With no stored name it asks for one in a dialog; otherwise initGcm checks Play
 * Services, looks up the stored registration id and starts FetchTokenTask when no usable id
 * exists. getRegistrationId and storeRegistrationId keep the id paired with the app versionCode. A
 * mismatch leaves the previous id in oldRegId, which later makes syncRegistration choose
 * re-registration. The public methods that take a View are click handlers for the map, the name
 * dialogs, the settings screen and unregistering.
 */
package com.peltara.area;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * アプリがGCMを使うためのActivity。
 */
public class GcmActivity extends Activity {
    
    private final String projectNumber = "YOUR_GCM_SENDER_ID";
    /**
     * Preferences file used by every handler here; it is assigned in onCreate, so the click
     * handlers depend on onCreate having run.
     */
    SharedPreferences pref;
    Context context;
    boolean registering = false;
    /**
     * Holds the task most recently started by registerGcm or UnSet.
     */
    AsyncTask<Void, Void, String> registerTask = null;

    /**
     * Within this class, only getRegistrationId sets this, when a stored id belongs to a different
     * app version; otherwise it stays null.
     */
    public String oldRegId;
    public String regId;
    String name;
    /** GCM利用インスタンス */
    GoogleCloudMessaging gcmInstance;

    private final int errorCode = -2;

    /**
     * GCM用の登録IDを取得します
     * 
     * @param context
     * @return 登録ID
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        // An empty id means there is no registration. A missing appVersion defaults to
        // Integer.MIN_VALUE, so such an id is treated as stale. Example: stored version 3 and
        // current version 4 keep the old id in oldRegId and return an empty string, so initGcm
        // registers again.
        if (registrationId.equals("")) {
            return "";
        }
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            oldRegId = registrationId;
            return "";
        }
        return registrationId;
    }

    /**
     * 登録IDを保存します
     */
    final void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        // The id, the versionCode and the current name field are committed together so that
        // getRegistrationId can later detect an upgrade.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.putString("name", name);
        editor.commit();
    }

    /**
     * 名前を登録します。
     * 
     * @param name
     *        名前
     */
    void onNameEntered(String name) {
        // The name is stored in the field before the task starts, and storeRegistrationId later
        // persists this field.
        this.name = name;
        new CheckNameTask(this).execute(null, null, null);
    }

    private SharedPreferences getGcmPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                                    Context.MODE_PRIVATE);
    }

    /**
     * GCMIDの登録を行う。
     * 
     */
    final void initGcm() {
        context = getApplicationContext();
        // Play Service
        if (checkPlayServices()) {

            // クライアントを作成
            gcmInstance = GoogleCloudMessaging.getInstance(context);
            regId = getRegistrationId(context);
            // GCMの登録IDが保存されていない場合
            if (regId.equals("")) {
                registerGcm();
            }
        } else {
            Log.i("", "Google Play Services は無効");
        }
    }

    private int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is rethrown as a RuntimeException, so callers need no handler.
            throw new RuntimeException("package not found : " + e);
        }
    }

    /**
     * Google Play Services が接続できるか確認。 可用性をチェックし、ユーザーに解決策を提示
     * 
     * @return 利用可能なら true
     */
    private boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any non-zero status counts as unavailable. Recoverable cases get the library's error
        // dialog and others get a toast; both return false, so initGcm skips registration.
        if (status != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, this, 9000).show();
            } else {
                Toast.makeText(getApplicationContext(), "Play Service not support", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /** GCMの登録処理を行う。 */
    private void registerGcm() {
        // Starts a token fetch only when no id is held, so an existing id is not fetched again.
        if (regId.equals("")) {
            registerTask = new FetchTokenTask(this);
            registerTask.execute(null, null, null);
            return;
        }
    }

    public void Map(View v) {
        startActivity(new Intent(this, Map.class));
    }

    public void ReceiverSet(View v) {
        LayoutInflater factory = LayoutInflater.from(this);
        // The EditText is handed to the listener so it can read the edited value; it starts filled
        // with the stored receiver name.
        final View textEntryView = factory.inflate(2130903066, null);
        EditText namedialog = (EditText) textEntryView.findViewById(2131165272);
        String receiver = pref.getString("receiver", "");
        namedialog.setText(receiver);
        // Because setCancelable is false, the dialog closes only through its two buttons.
        new AlertDialog.Builder(this).setTitle(getString(2131492934)).setView(textEntryView).setCancelable(false)
                .setPositiveButton(getString(2131492929), new ReceiverNameListener(this, namedialog))
                .setNegativeButton(getString(2131492930), new CancelDialogListener(this)).show();
    }

    public void SenderSet(View v) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(2130903068, null);
        EditText namedialog = (EditText) textEntryView.findViewById(2131165272);
        String sender = pref.getString("sender", "");
        namedialog.setText(sender);

        new AlertDialog.Builder(this).setTitle(getString(2131492947)).setView(textEntryView).setCancelable(false)
                .setPositiveButton(getString(2131492929), new SenderNameListener(this, namedialog))
                .setNegativeButton(getString(2131492930), new CancelDialogListener(this)).show();
    }

    public void Settings(View v) {
        startActivity(new Intent(this, SenderSettings.class));
    }

    /** 名前を解除します。 */
    public void UnSet(View v) {
        // Clearing the name below makes the next onCreate show the name dialog again instead of
        // calling initGcm.
        registerTask = new DeleteTokenTask(this);
        registerTask.execute(null, null, null);
        Toast.makeText(getApplicationContext(), "登録を解除しました", Toast.LENGTH_LONG).show();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("name", "");
        // GCMから外した登録IDも消し、次の名前で取り直す
        editor.putString("registration_id", "");
        editor.commit();
        finish();
    }

    /**
     * GCMの同期を行う。
     * 
     * @return 常に true
     */
    public boolean syncRegistration() {
        // oldRegId picks the task: null means a first registration, and a stored previous id means
        // re-registration. The return value is always true.
        if (oldRegId == null) {
            new RegisterUserTask(this).execute(null, null, null);
            return true;
        } else {
            new ReregisterUserTask(this).execute(null, null, null);
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        pref = getGcmPreferences(context);
        name = pref.getString("name", "");
        // initGcm runs only when a name is already stored; otherwise the dialog's listener takes
        // over.
        if (name.equals("")) {
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(2130903067, null);
            EditText namedialog = (EditText) textEntryView.findViewById(2131165272);
            new AlertDialog.Builder(this).setTitle(getString(2131492928)).setView(textEntryView).setCancelable(false)
                    .setPositiveButton(getString(2131492929), new NameDialogListener(this, namedialog))
                    .setNegativeButton(getString(2131492930), new FinishDialogListener(this)).show();
        } else {
            initGcm();
        }
        // The layout is set after the dialog is built. The three labels are filled once from the
        // values stored at this moment, and the local TextView called name hides the String field
        // for the rest of this method.
        setContentView(2130903071);
        TextView name = (TextView) findViewById(2131165278);
        name.setText(pref.getString("name", ""));
        TextView receiver = (TextView) findViewById(2131165281);
        receiver.setText(pref.getString("receiver", ""));
        TextView sender = (TextView) findViewById(2131165285);
        sender.setText(pref.getString("sender", ""));
    }

}
