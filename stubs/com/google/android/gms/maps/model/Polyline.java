// Google Maps の代役（スタンドイン）: 地図上の線
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    public final List<LatLng> points;

    /**
     * Public here; real polylines come only from GoogleMap.addPolyline.
     */
    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        points = options.points;
    }

    public void remove() {
        map.remove(this);
    }
}
