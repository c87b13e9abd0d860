package com.jalbenia.im.core.utils.comparator;

import com.jalbenia.im.users.model.QBUserFile;

import java.util.Comparator;

/**
 * Orders the user's files by upload time, newest first.
 */
public class FileTimeComparator implements Comparator<QBUserFile> {

    @Override
    public int compare(QBUserFile f1, QBUserFile f2) {
        long t1 = f1.getCreatedTime();
        long t2 = f2.getCreatedTime();
        return t1 > t2 ? -1 : (t1 == t2 ? 0 : 1);
    }
}
