// 広告サービス (AdMob) の代役（スタンドイン）。広告は取りに行かず、無地のビューのまま。
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private boolean paused;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    /** 広告の大きさ（dp）だけ場所を取る */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (adSize.width * density), widthMeasureSpec),
                resolveSize((int) (adSize.height * density), heightMeasureSpec));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
    }

    /** 一時停止 */
    public void b() {
        paused = true;
    }

    /** 再開 */
    public void c() {
        paused = false;
    }

    /** 片付け（広告を読み込まないので止めるものは無い） */
    public void destroy() {
    }
}
