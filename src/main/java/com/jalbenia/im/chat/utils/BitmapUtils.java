package com.jalbenia.im.chat.utils;

import android.graphics.BitmapFactory;

/**
 * Bitmap helpers of the chat layer.
 */
public class BitmapUtils {

    /**
     * Reads only the header of the image file: {width, height}, both -1 when the file cannot be
     * decoded.
     */
    public static int[] getImageWidthHeight(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }
}
