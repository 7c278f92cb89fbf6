// Google Maps の代役（スタンドイン）: 線の設定
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    /** 線の色（描かないので使わない） */
    public PolylineOptions color(int color) {
        // Dropped here; the real default color is black.
        return this;
    }

    /** 線の幅（描かないので使わない） */
    public PolylineOptions width(float width) {
        return this;
    }
}
