// Google Maps の代役（スタンドイン）: 多角形の設定
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    final List<List<LatLng>> holes = new ArrayList<List<LatLng>>();
    int fillColor;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<LatLng>();
        for (LatLng point : points) {
            hole.add(point);
        }
        holes.add(hole);
        return this;
    }

    /** 塗りの色 */
    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    /** 線の色（描かないので使わない） */
    public PolygonOptions strokeColor(int color) {
        // Real options keep the stroke color, black by default; here it is dropped.
        return this;
    }

    /** 線の幅（描かないので使わない） */
    public PolygonOptions strokeWidth(float width) {
        return this;
    }
}
