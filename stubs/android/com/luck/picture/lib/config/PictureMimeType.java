// Stand-in for the PictureSelector image picker (com.luck.picture.lib, not served by any registry): media kinds.
package com.luck.picture.lib.config;

/**
 * The kind of media the picker lists.
 */
public final class PictureMimeType {

    /**
     * Images only.
     */
    public static int ofImage() {
        return 1;
    }
}
