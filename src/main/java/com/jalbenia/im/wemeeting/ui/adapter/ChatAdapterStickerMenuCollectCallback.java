/*
 * Receives the answer to a favorites save started by ChatAdapterStickerMenuCollectClickListener. A
 * success writes the returned record to the local collections store and shows a success toast; an
 * error logs the exception message and shows a failure toast.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.os.Bundle;
import android.util.Log;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.server.user.model.SaveFavoritesResponseModel;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;

class ChatAdapterStickerMenuCollectCallback implements WMEntityCallback<SaveFavoritesResponseModel> {
    /**
     * The click listener that started the save; only its menu's adapter context is used, to reach
     * the collections database.
     */
    final ChatAdapterStickerMenuCollectClickListener owner;

    ChatAdapterStickerMenuCollectCallback(ChatAdapterStickerMenuCollectClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(SaveFavoritesResponseModel saveFavoritesResponseModel, Bundle bundle) {
        // Only a success writes getData to the local collections table; an error just logs and
        // toasts, leaving local data untouched.
        CollectionsDbManager.getInstance(this.owner.menu.adapter.context).saveCollection(saveFavoritesResponseModel.getData());
        Toaster.shortToast("收藏成功！");
    }

    @Override
    public void onError(WMResponseException e, Bundle bundle) {
        Log.e("收藏失败", e.getMessage());
        Toaster.shortToast("收藏失败！");
    }
}
