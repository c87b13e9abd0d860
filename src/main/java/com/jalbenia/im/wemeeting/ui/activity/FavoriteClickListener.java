/*
 * Saves the activity's file message as a favorite for the current user. It collects search
 * keywords from the sender's full name, the sender's nick name and the message body, and skips any
 * that are empty. It sends these keywords with the constant 4 and a key built from the message id.
 * FavoriteCallback handles the reply. The dialog closes as soon as the request is sent, without
 * waiting for the reply.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.text.TextUtils;
import android.view.View;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.WMUserFavoritesData;

import java.util.ArrayList;
import java.util.List;

class FavoriteClickListener implements View.OnClickListener {
    final FileDetailActivity activity;

    FavoriteClickListener(FileDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        (new WMUserFavoritesData()).setMessage(this.activity.fileMessage);
        // Search keywords stored with the favorite
        List<String> keywords = new ArrayList<>();
        // Each check and each add looks up the sender in the users database again by the message's
        // sender id.
        if (!TextUtils.isEmpty(this.activity.usersDbManager.getUserById1(this.activity.fileMessage.getSenderId()).getFullName())) {
            keywords.add(this.activity.usersDbManager.getUserById1(this.activity.fileMessage.getSenderId()).getFullName());
        }

        if (!TextUtils.isEmpty(this.activity.usersDbManager.getUserById1(this.activity.fileMessage.getSenderId()).getNickName())) {
            keywords.add(this.activity.usersDbManager.getUserById1(this.activity.fileMessage.getSenderId()).getNickName());
        }

        if (!TextUtils.isEmpty(this.activity.fileMessage.getBody())) {
            keywords.add(this.activity.fileMessage.getBody());
        }

        // The key is "message" joined with the message id; for example, id 42 gives "message42".
        WMUser.saveUserFavorites(IMManager.getCurrentUserSp().getId(), this.activity.fileMessage, 4, keywords, "message" + this.activity.fileMessage.getId(), new FavoriteCallback(this));
        this.activity.mDialog.dismiss();
    }
}
