// Google Maps の代役（スタンドイン）: マーカーの設定
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** アンカー（描かないので使わない） */
    public MarkerOptions anchor(float u, float v) {
        // Real MarkerOptions stores the anchor (default 0.5, 1.0); this one drops it.
        return this;
    }

    /** タイトル */
    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
