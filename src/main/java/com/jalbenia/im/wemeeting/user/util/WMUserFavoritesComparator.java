package com.jalbenia.im.wemeeting.user.util;

import com.jalbenia.im.server.user.model.WMUserFavorites;

import java.util.Comparator;

/**
 * Orders favourites newest first by their update time (milliseconds, kept as text).
 */
public class WMUserFavoritesComparator implements Comparator<WMUserFavorites> {

    @Override
    public int compare(WMUserFavorites o1, WMUserFavorites o2) {
        long time1 = Long.parseLong(o1.getUpdatedTime());
        long time2 = Long.parseLong(o2.getUpdatedTime());
        if (time1 == time2) {
            return 0;
        }
        return time1 > time2 ? -1 : 1;
    }
}
