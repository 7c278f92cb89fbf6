// Google Maps の代役（スタンドイン）: マーカー画像
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /**
     * The real BitmapDescriptor keeps its image opaque.
     */
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
