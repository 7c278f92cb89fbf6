// Google Maps の代役（スタンドイン）。地図は描かず、コードが加えたマーカー・線・多角形と
// カメラ位置を保持する。タップは登録されたリスナーを呼ぶことで届ける。
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    /** 地図タップのリスナー */
    public interface OnMapClickListener {
        void onMapClick(LatLng position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final List<Object> shapes = new ArrayList<Object>();
    private CameraPosition camera;
    private OnMapClickListener clickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;

    /** 地図は描かないので種類は使わない */
    public void setMapType(int type) {
    }

    /** 現在地レイヤーの有無（描かないので使わない） */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** カメラを動かす */
    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** 地図タップのリスナーを設定する */
    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(this, options));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(this, options));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(this, options));
    }

    private <T> T add(T shape) {
        shapes.add(shape);
        return shape;
    }

    /** 地図から取り除く（各図形の remove から呼ばれる） */
    public void remove(Object shape) {
        shapes.remove(shape);
    }

    /** 地図からすべての図形を取り除く */
    public void clear() {
        shapes.clear();
    }

    /** 地図に載っている図形のうち type のもの */
    public <T> List<T> getShapes(Class<T> type) {
        // The real map has no such method; it lists what the code has added so far.
        List<T> list = new ArrayList<T>();
        for (Object shape : shapes) {
            if (type.isInstance(shape)) {
                list.add(type.cast(shape));
            }
        }
        return list;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** 地図上の position がタップされたときに地図が行うこと */
    public void click(LatLng position) {
        if (clickListener != null) {
            clickListener.onMapClick(position);
        }
    }

    /** マーカーがタップされたときに地図が行うこと */
    public boolean click(Marker marker) {
        // Gives false when no listener is set or the listener declines, and then does nothing
        // more, whereas the real map would center the camera on the marker and open its info
        // window.
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
