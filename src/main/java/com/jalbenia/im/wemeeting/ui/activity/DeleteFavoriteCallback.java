/*
 * Handles the server reply to a favorite-deletion request started by DeleteFavoriteClickListener.
 * On success it deletes the same collection id from the local collections database, removes the
 * favorite's data from the selected-messages holder, shows a toast and closes the activity. On
 * error it does nothing, so the activity stays open.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;

class DeleteFavoriteCallback implements WMEntityCallback<Object> {
    final DeleteFavoriteClickListener listener;

    DeleteFavoriteCallback(DeleteFavoriteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Object result, Bundle bundle) {
        CollectionsDbManager.getInstance(this.listener.activity).deleteCollectionById(this.listener.activity.collectionId);
        SelectMessagesHodler.getInstance().removeMessage(this.listener.activity.qbUserFavorites.getDataBean());
        Toaster.shortToast("删除成功！");
        this.listener.activity.finish();
    }

    @Override
    public void onError(WMResponseException e, Bundle bundle) {
    }
}
