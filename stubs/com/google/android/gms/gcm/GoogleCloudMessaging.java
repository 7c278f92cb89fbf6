// Google Cloud Messaging（プッシュ通知サービス）の代役（スタンドイン）。
// register は端末ごとの新しい登録IDを返す（通信できなければ IOException）。メッセージの配送は
// バックエンドの代役が受け持つ。
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return UUID.randomUUID().toString();
    }

    /**
     * Empty here, whereas the real method contacts the service to cancel this app's registration.
     */
    public void unregister() throws IOException {
    }

    /** 受け取ったインテントのメッセージの種類 */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
