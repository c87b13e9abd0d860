package com.jalbenia.im.wemeeting.utils.qb;

import com.jalbenia.im.contacts.model.QBContact;

import java.util.Comparator;

/**
 * Puts the phone contacts that use the app (type 0..3) before those that do not (type -1); the
 * order inside each group is left as it was.
 */
public class StatusComparator1 implements Comparator<QBContact> {

    @Override
    public int compare(QBContact c1, QBContact c2) {
        boolean first = c1.getType() != -1;
        boolean second = c2.getType() != -1;
        if (first == second) {
            return 0;
        }
        return first ? -1 : 1;
    }
}
