/*
 * Asks the server to delete the activity's current favorite and passes the reply to
 * DeleteFavoriteCallback.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import com.jalbenia.im.server.user.WMUser;

import java.util.ArrayList;
import java.util.List;

class DeleteFavoriteClickListener implements View.OnClickListener {
    final FileDetailActivity activity;

    DeleteFavoriteClickListener(FileDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        List<String> ids = new ArrayList<>();
        // The list holds only this one collection id. The local record is deleted only after the
        // server reply arrives.
        ids.add(this.activity.collectionId);
        WMUser.deleteUserFavorites(ids, new DeleteFavoriteCallback(this));
    }
}
