/*
 * Base class for the Robolectric tests. Before each test it starts the backend on a free local
 * port, points the server preference at it, makes AsyncTask work run inline, and resets the
 * geocoder shadow. After each test it stops the server. Subclasses use app and server, plus the
 * helpers. These drain the main looper, read pushes the backend queued, deliver a push through the
 * receiver and intent service, and register a TrackerService for binding. The shadow's static
 * fields are shared by every Geocoder in the test.
 */
package com.peltara.area;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * テストがホスト（端末とプッシュサービス）の役をするための土台。
 * バックエンドの代役をこの機械で起動し、設定 "server" をそこへ向ける。
 */
public abstract class TestHost {

    HttpServer server;
    Application app;

    @Before
    public void startHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick any free port. The actual port is read back from
        // getAddress() wherever a URL is built.
        server = backend.Backend.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        // AsyncTask はその場で実行し、onPostExecute は idle() で走らせる
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These fields are static and outlive a test, so they are reset here.
        GeocoderShadow.results = new ArrayList<Address>();
        GeocoderShadow.fail = false;
    }

    @After
    public void stopHost() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** バックエンドが id 宛てに溜めたプッシュを取り出す */
    List<String> pushesFor(String id) throws IOException {
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/pushes.php?id=" + id);
        try (InputStream in = url.openStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // An empty body becomes an empty list, since split would give [""]. "a\nb" gives [a,
            // b]. The result from asList is fixed-size.
            return body.isEmpty() ? new ArrayList<String>() : Arrays.asList(body.split("\n"));
        }
    }

    /** プッシュサービスの役: メッセージを GcmBroadcastReceiver に届け、始まった GcmIntentService を動かす */
    void push(String message) {
        // The message is carried as the "message" extra on the RECEIVE action.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        idle();
        Intent started;
        // Drains every recorded service start. Starts for any class other than GcmIntentService
        // are consumed and dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(GcmIntentService.class.getName())) {
                // onHandleIntent is called directly on the test thread with the same Intent the
                // receiver started.
                Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
            }
        }
        // Runs whatever the service posted to the main looper, such as UI updates.
        idle();
    }

    /**
     * ホストが TrackerService を作り、バインドの相手として登録する（MainActivity が裏に回ると
     * startService と bindService で使う）。
     */
    TrackerService bindTrackerService() {
        // startCommand passes flags 0 and start id 1.
        TrackerService service = Robolectric.buildService(TrackerService.class).create().startCommand(0, 1).get();
        // Any later bindService for this component gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrackerService.class), service.onBind(null));
        return service;
    }

    static Address address(double lat, double lng, String line) {
        Address address = new Address(Locale.JAPAN);
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setAddressLine(0, "日本");
        address.setAddressLine(1, line);
        return address;
    }

    /** ジオコーダーの役。results を返し、fail なら IOException を投げる */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * These are static, so every shadowed Geocoder created by the app sees what the test set.
         */
        static List<Address> results = new ArrayList<Address>();
        static boolean fail;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
            return answer();
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws IOException {
            return answer();
        }

        private static List<Address> answer() throws IOException {
            if (fail) {
                throw new IOException("geocoder unavailable");
            }
            return results;
        }

    }
}
