// 広告サービス (AdMob) の代役（スタンドイン）。広告は取りに行かず、無地のビューのまま。
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;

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

    /** 広告を取りに行かないので使わない */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Ignores the request, whereas the real AdView fetches an ad and shows it.
     */
    public void loadAd(AdRequest request) {
    }

    // 広告を読み込まないので、一時停止・再開・片付けで止めるものは無い

    /** 一時停止 */
    public void pause() {
    }

    /** 再開 */
    public void resume() {
    }

    /** 片付け */
    public void destroy() {
    }
}
