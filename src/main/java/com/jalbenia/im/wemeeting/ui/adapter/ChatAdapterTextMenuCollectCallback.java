package com.jalbenia.im.wemeeting.ui.adapter;

import android.os.Bundle;
import android.util.Log;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.server.user.model.SaveFavoritesResponseModel;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;

/**
 * Result of the favorites save. Success stores the returned record in the local collections
 * database and shows a toast. Failure only logs and shows a toast; nothing is stored.
 */
class ChatAdapterTextMenuCollectCallback implements WMEntityCallback<SaveFavoritesResponseModel> {
	final ChatAdapterTextMenuCollectClickListener outer;

	ChatAdapterTextMenuCollectCallback(ChatAdapterTextMenuCollectClickListener outer) {
		this.outer = outer;
	}

	@Override
	public void onSuccess(SaveFavoritesResponseModel saveFavoritesResponseModel, Bundle bundle) {
		CollectionsDbManager.getInstance(outer.outer.adapter.context).saveCollection(saveFavoritesResponseModel.getData());
		Toaster.shortToast("收藏成功！");
	}

	@Override
	public void onError(WMResponseException e, Bundle bundle) {
		Log.e("收藏失败", e.getMessage());
		Toaster.shortToast("收藏失败！");
	}
}
