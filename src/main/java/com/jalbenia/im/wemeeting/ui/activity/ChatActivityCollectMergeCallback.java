/*
 * Receives the server reply for saving a merged chat record as a favorite. On success it stores
 * the returned data in the local collections database, reached through the click listener's
 * activity, empties the shared selection and shows a success toast. On error it logs the message
 * and shows a failure toast.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;
import android.util.Log;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.server.user.model.SaveFavoritesResponseModel;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;
import com.jalbenia.im.wemeeting.ui.util.SelectMessagesHodler;

class ChatActivityCollectMergeCallback implements WMEntityCallback<SaveFavoritesResponseModel> {
    final ChatActivityCollectMergeClickListener listener;

    ChatActivityCollectMergeCallback(ChatActivityCollectMergeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(SaveFavoritesResponseModel saveFavoritesResponseModel, Bundle bundle) {
        CollectionsDbManager.getInstance(listener.activity).saveCollection(saveFavoritesResponseModel.getData());

        // This callback clears the selection only on success; the error path leaves it as it was.
        SelectMessagesHodler.getInstance().clearMessages();
        Toaster.shortToast("收藏成功！");
    }

    @Override
    public void onError(WMResponseException e, Bundle bundle) {
        Log.e("收藏失败", e.getMessage());
        Toaster.shortToast("收藏失败！");
    }
}
