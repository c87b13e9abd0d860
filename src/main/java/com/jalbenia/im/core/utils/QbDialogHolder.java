package com.jalbenia.im.core.utils;

import com.jalbenia.im.core.WMClient;
import com.jalbenia.im.db.QbDialogDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;

import java.util.List;

/**
 * Gives the screens the dialogs this user has, as the local dialog table keeps them.
 */
public class QbDialogHolder {

    private static QbDialogHolder instance;

    public static synchronized QbDialogHolder getInstance() {
        if (instance == null) {
            instance = new QbDialogHolder();
        }
        return instance;
    }

    private QbDialogHolder() {
    }

    public List<QBChatDialog> getDialogList() {
        return QbDialogDbManager.getInstance(WMClient.getInstance().getContext()).getAllDialogs();
    }
}
