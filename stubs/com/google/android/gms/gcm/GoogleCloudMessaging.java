// Google Cloud Messaging（プッシュ通知サービス）の代役（スタンドイン）。
// register は端末ごとの新しい登録IDを返す。メッセージの配送はバックエンドの代役が受け持つ。
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString();
    }

    public void unregister() throws IOException {
    }

    /** 受け取ったインテントのメッセージの種類 */
    public String a(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
