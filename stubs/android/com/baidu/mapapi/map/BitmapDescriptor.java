// Stand-in for the Baidu map SDK (not served by any registry): an image for a marker or info window.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    BitmapDescriptor(int resourceId) {
        this.bitmap = null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
