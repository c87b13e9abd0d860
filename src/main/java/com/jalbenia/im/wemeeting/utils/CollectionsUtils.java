package com.jalbenia.im.wemeeting.utils;

import com.jalbenia.im.contacts.model.QBUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over lists of users.
 */
public class CollectionsUtils {

    /** The ids of the given users, in their order. */
    public static ArrayList<String> getIdsSelectedOpponents(List<QBUser> selectedUsers) {
        ArrayList<String> ids = new ArrayList<>();
        for (QBUser user : selectedUsers) {
            ids.add(user.getId());
        }
        return ids;
    }
}
