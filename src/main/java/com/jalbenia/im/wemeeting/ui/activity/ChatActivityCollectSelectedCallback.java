/*
 * Receives the server reply for saving one selected message as a favorite. On success it stores
 * the returned data in the local collections database and shows a success toast; on failure it
 * logs the message and shows a failure toast. One instance is made per saved message, so a
 * multi-message selection can produce several toasts.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;
import android.util.Log;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.server.user.model.SaveFavoritesResponseModel;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;

class ChatActivityCollectSelectedCallback implements WMEntityCallback<SaveFavoritesResponseModel> {
    final ChatActivityCollectSelectedClickListener listener;

    ChatActivityCollectSelectedCallback(ChatActivityCollectSelectedClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(SaveFavoritesResponseModel saveFavoritesResponseModel, Bundle bundle) {
        CollectionsDbManager.getInstance(listener.activity).saveCollection(saveFavoritesResponseModel.getData());

        Toaster.shortToast("收藏成功！");
    }

    @Override
    public void onError(WMResponseException e, Bundle bundle) {
        Log.e("收藏失败", e.getMessage());
        Toaster.shortToast("收藏失败！");
    }
}
