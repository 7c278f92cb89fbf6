// Google Maps の代役（スタンドイン）: カメラの移動先
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    /**
     * The real CameraUpdate is opaque and exposes no position.
     */
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
