package com.jalbenia.im.wemeeting.util;

import com.jalbenia.im.wemeeting.utils.FileUtils;

import java.io.File;

/**
 * The optional picture of the welcome page: a file "welcome.jpg" in the app's image folder. The
 * splash screen shows it (with a skip countdown) only while that file exists.
 */
public class BeautyPicManager {

    private static final String FILE_NAME = "welcome.jpg";
    private static BeautyPicManager instance;

    public static synchronized BeautyPicManager getInstance() {
        if (instance == null) {
            instance = new BeautyPicManager();
        }
        return instance;
    }

    public boolean isShow() {
        return new File(getBeauty()).isFile();
    }

    /** Path of the welcome picture. */
    public String getBeauty() {
        return FileUtils.getImgPath() + FILE_NAME;
    }
}
