// Google Play 開発者サービスの代役（スタンドイン）: 常に利用可能と答える。
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    /** 利用可能かどうか（0 は利用可能） */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always 0 here, whereas the real check inspects the device.
        return 0;
    }

    /** ユーザーが解決できるエラーかどうか */
    public static boolean isUserRecoverableError(int status) {
        return false;
    }

    /** エラーを解決するダイアログ */
    public static Dialog getErrorDialog(int status, Activity activity, int requestCode) {
        return new Dialog(activity);
    }
}
