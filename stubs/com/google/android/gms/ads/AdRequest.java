// 広告サービスの代役（スタンドイン）: 広告の要求
package com.google.android.gms.ads;

/**
 * Unlike the real request, this one carries no settings at all.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
