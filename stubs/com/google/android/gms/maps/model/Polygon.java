// Google Maps の代役（スタンドイン）: 地図上の多角形
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Polygon {
    private final GoogleMap map;
    public final List<LatLng> points;
    public final List<List<LatLng>> holes;
    private int fillColor;

    /**
     * Public here; real polygons come only from GoogleMap.addPolygon.
     */
    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        points = options.points;
        holes = options.holes;
        fillColor = options.fillColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    /** 塗りの色を変える */
    public void setFillColor(int color) {
        fillColor = color;
    }

    public void remove() {
        map.remove(this);
    }
}
