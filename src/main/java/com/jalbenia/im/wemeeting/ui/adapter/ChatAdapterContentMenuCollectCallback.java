package com.jalbenia.im.wemeeting.ui.adapter;

import android.os.Bundle;
import android.util.Log;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.server.user.model.SaveFavoritesResponseModel;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;

class ChatAdapterContentMenuCollectCallback
  implements WMEntityCallback<SaveFavoritesResponseModel>
{
  final ChatAdapterContentMenuCollectClickListener collectListener;

  ChatAdapterContentMenuCollectCallback(ChatAdapterContentMenuCollectClickListener collectListener)
  {
    this.collectListener = collectListener;
  }

  /**
   * The record returned by the server is written to the local collections database before the
   * success toast.
   */
  public void onSuccess(SaveFavoritesResponseModel model, Bundle bundle)
  {
    CollectionsDbManager.getInstance(this.collectListener.listener.adapter.context).saveCollection(model.getData());
    Toaster.shortToast("收藏成功！");
  }

  /**
   * On failure the local database is left untouched, and only the error message is logged.
   */
  public void onError(WMResponseException e, Bundle bundle)
  {
    Log.e("收藏失败", e.getMessage());
    Toaster.shortToast("收藏失败！");
  }
}
