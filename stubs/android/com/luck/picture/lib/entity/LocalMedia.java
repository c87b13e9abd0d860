// Stand-in for the PictureSelector image picker (com.luck.picture.lib, not served by any registry): one picked file.
package com.luck.picture.lib.entity;

import java.io.Serializable;

/**
 * One picked media file. This picker does not compress, so the compressed path is never set.
 */
public class LocalMedia implements Serializable {

    private String path;
    private String compressPath;
    private boolean compressed;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public String getCompressPath() {
        return compressPath;
    }
}
