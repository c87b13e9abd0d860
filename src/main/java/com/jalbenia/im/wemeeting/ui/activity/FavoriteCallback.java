/*
 * Handles the reply to a save-favorite request from FavoriteClickListener. On success it saves the
 * returned favorite data in the local collections database and shows a success toast. On error it
 * only shows a failure toast and leaves the local database unchanged.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.os.Bundle;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.server.user.model.SaveFavoritesResponseModel;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;

class FavoriteCallback implements WMEntityCallback<SaveFavoritesResponseModel> {
    final FavoriteClickListener listener;

    FavoriteCallback(FavoriteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(SaveFavoritesResponseModel model, Bundle bundle) {
        CollectionsDbManager.getInstance(this.listener.activity).saveCollection(model.getData());
        Toaster.shortToast("收藏成功！");
    }

    @Override
    public void onError(WMResponseException e, Bundle bundle) {
        Toaster.shortToast("收藏失败！");
    }
}
