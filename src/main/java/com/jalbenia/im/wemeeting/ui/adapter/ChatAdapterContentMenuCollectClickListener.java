/*
 * To collect a message, this listener builds a list of strings from the sender's stored full name
 * and nickname plus text specific to the message type: the body, address detail, or article title
 * and description. That list, with the message, its type and a key made from its id, is passed to
 * WMUser.saveUserFavorites. The sender is looked up through QbUsersDbManager.getUserById1 with the
 * adapter's context, once for each name check and again for each add. The request result comes
 * back in ChatAdapterContentMenuCollectCallback, which keeps this listener so it can reach the
 * adapter's context. The popup is dismissed here in every case, whether or not anything was sent.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.text.TextUtils;
import android.view.View;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.WMUserFavoritesData;

import java.util.ArrayList;
import java.util.List;

class ChatAdapterContentMenuCollectClickListener
  implements View.OnClickListener
{
  /**
   * Long-press listener that created this one. It supplies the message, the adapter and the popup,
   * and the callback reaches the context through it.
   */
  final ChatAdapterContentLongClickListener listener;

  ChatAdapterContentMenuCollectClickListener(ChatAdapterContentLongClickListener listener)
  {
    this.listener = listener;
  }

  /**
   * Builds the list of texts saved with a favorite according to the message type, then saves it
   * through WMUser. An empty list means nothing is sent.
   */
  public void onClick(View view)
  {
    new WMUserFavoritesData().setMessage(this.listener.chatMessage);
    // Entries keep the order of the adds: full name, then nickname, then the type's own fields.
    List list = new ArrayList<>();
    // Every listed type except 7 starts with the name pair, and the types differ in what follows.
    // Type 1 adds the body, 4 adds the body only when it is not empty, 9 adds the body and address
    // detail, and 10 adds article title and description. Types 2, 3, 5 and 8 send names only.
    switch (this.listener.chatMessage.getType())
    {
    case 1:
      // A sticker message only gets a toast and leaves the list empty, so the failure toast below
      // also shows.
      if ((this.listener.chatMessage.getExtra() != null) && (this.listener.chatMessage.getExtra().getStickerData() != null))
      {
        Toaster.shortToast("表情收藏无法展示");
        break;
      }
      // A null or empty name is left out. So a sender with only a nickname yields that nickname
      // followed by the type's text, and a sender with neither yields just the type's text.
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName());
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName());
      // The body is added without an empty check, so a non-sticker type 1 message always reaches
      // the save call.
      list.add(this.listener.chatMessage.getBody());
      break;
    // Types 2, 3, 5 and 8 carry only names. When both names are empty the list stays empty, the
    // save is skipped and the failure toast shows.
    case 2:
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName());
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName());
      break;
    case 3:
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName());
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName());
      break;
    case 4:
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName());
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName());
      // Type 4 checks the body for emptiness, unlike type 1, so a type 4 message without names or
      // body sends nothing.
      if (!TextUtils.isEmpty(this.listener.chatMessage.getBody()))
        list.add(this.listener.chatMessage.getBody());
      break;
    case 5:
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName());
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName());
      break;
    case 7:
      // Type 7 is never saved because its list stays empty.
      Toaster.shortToast("名片收藏无法展示");
      break;
    case 8:
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName());
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName());
      break;
    case 9:
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName());
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName());
      if (!TextUtils.isEmpty(this.listener.chatMessage.getBody()))
        list.add(this.listener.chatMessage.getBody());
      // The address detail is added only when extra exists and the detail is not empty.
      if ((this.listener.chatMessage.getExtra() != null) && (!TextUtils.isEmpty(this.listener.chatMessage.getExtra().getAddressDetail())))
        list.add(this.listener.chatMessage.getExtra().getAddressDetail());
      break;
    case 10:
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getFullName());
      if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName()))
        list.add(QbUsersDbManager.getInstance(this.listener.adapter.context).getUserById1(this.listener.chatMessage.getSenderId()).getNickName());
      // The title is added first and then the description, each skipped when empty.
      if (!TextUtils.isEmpty(this.listener.chatMessage.getExtra().getArticleTitle()))
        list.add(this.listener.chatMessage.getExtra().getArticleTitle());
      if (!TextUtils.isEmpty(this.listener.chatMessage.getExtra().getArticleDescription()))
        list.add(this.listener.chatMessage.getExtra().getArticleDescription());
      break;
    default:
      break;
    }
    // An empty list skips the network call. Types not listed in the switch also end here with the
    // failure toast.
    if ((list != null) && (list.size() > 0))
    {
      // The favorite is keyed as "message" plus the id, so an id of "x1" gives "messagex1". The
      // result is reported by ChatAdapterContentMenuCollectCallback.
      WMUser.saveUserFavorites(IMManager.getCurrentUser().getId(), this.listener.chatMessage, this.listener.chatMessage.getType(), list, "message" + this.listener.chatMessage.getId(), new ChatAdapterContentMenuCollectCallback(this));
    }
    else
    {
      // Type 7 also lands here, so its own toast is followed by this failure toast.
      Toaster.shortToast("收藏失败！");
    }
    // The popup closes right away, before the save finishes. The outcome arrives later as a toast.
    this.listener.adapter.popupWindow.dismiss();
  }
}
