// 広告サービスの代役（スタンドイン）: 広告の大きさ
package com.google.android.gms.ads;

public final class AdSize {
    /** バナー */
    public static final AdSize BANNER = new AdSize(320, 50);

    /**
     * Plain fields here; the real AdSize uses getWidth() and getHeight().
     */
    public final int width;
    public final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
