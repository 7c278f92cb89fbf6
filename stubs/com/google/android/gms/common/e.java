// Google Play 開発者サービスの代役（スタンドイン）: 常に利用可能と答える。
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class e {
    /** 利用可能かどうか（0 は利用可能） */
    public static int a(Context context) {
        return 0;
    }

    /** ユーザーが解決できるエラーかどうか */
    public static boolean a(int status) {
        return false;
    }

    /** エラーを解決するダイアログ */
    public static Dialog a(int status, Activity activity, int requestCode) {
        return new Dialog(activity);
    }
}
