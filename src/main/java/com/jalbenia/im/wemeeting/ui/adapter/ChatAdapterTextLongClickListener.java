package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalbenia.im.appInternet.callback.WMEntityCallback;
import com.jalbenia.im.appInternet.exception.WMResponseException;
import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.core.utils.ExpressionUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.server.user.model.SaveFavoritesResponseModel;
import com.jalbenia.im.server.user.model.WMUserFavoritesData;
import com.jalbenia.im.weMeetingDb.CollectionsDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui.activity.ChatActivity;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Long-press handler for one chat row. It builds the action popup and wires its buttons to the
 * message and position captured when the row was bound.
 */
class ChatAdapterTextLongClickListener
  implements View.OnLongClickListener
{
  final ChatAdapter adapter;
  final int position;
  final QBChatMessage chatMessage;

  ChatAdapterTextLongClickListener(ChatAdapter adapter, int position, QBChatMessage chatMessage)
  {
    this.adapter = adapter;
    this.position = position;
    this.chatMessage = chatMessage;
  }

  /**
   * Returning true consumes the long press, so no ordinary click is delivered for the same
   * gesture.
   */
  public boolean onLongClick(View view)
  {
    Log.w("长按了", "文字长按了======1");
    showDialog(view);
    return true;
  }

  private void showDialog(View view)
  {
    // the first visible item has no room above it, so the popup is shown below it
    boolean showBelow;
    if (adapter.context.getFirstVisiblePosition() == this.position)
    {
      showBelow = true;
    }
    else
    {
      showBelow = false;
    }
    View dialogView = LayoutInflater.from(adapter.context).inflate(R.layout.dialog_long_click, null);
    // Measuring with unspecified specs (0, 0) gives the popup a height before it is shown. The
    // above-row placement at the end depends on that height.
    dialogView.measure(0, 0);
    View copyParent = dialogView.findViewById(R.id.view_copy_parent);
    // The popup's views are stored on the adapter, so each long press replaces the references held
    // from the previous popup.
    adapter.tvActionCopy = ((TextView)dialogView.findViewById(R.id.tv_copy));
    adapter.tvActionForward = ((TextView)dialogView.findViewById(R.id.tv_transmit));
    adapter.tvRevoke = ((TextView)dialogView.findViewById(R.id.tv_revoke));
    adapter.tvCollect = ((TextView)dialogView.findViewById(R.id.tv_collect));
    adapter.tvMore = ((TextView)dialogView.findViewById(R.id.tv_more));
    adapter.tvDelete = ((TextView)dialogView.findViewById(R.id.tv_delete));
    adapter.divider5 = dialogView.findViewById(R.id.divider5);
    adapter.divider = dialogView.findViewById(R.id.divider);
    adapter.divider2 = dialogView.findViewById(R.id.divider2);
    adapter.divider3 = dialogView.findViewById(R.id.divider3);
    adapter.divider4 = dialogView.findViewById(R.id.divider4);
    copyParent.setBackgroundResource(showBelow ? R.drawable.bg_dialog_long_click_opposite : R.drawable.bg_dialog_long_click);
    // System and call messages never offer collect. A type 1 message without sticker data keeps the layout's default visibility.
    if ((!adapter.isSystem(this.chatMessage)) && (!adapter.isCall(this.chatMessage)))
    {
      if (this.chatMessage.getType() == 1)
      {
        if ((this.chatMessage.getExtra() != null) && (this.chatMessage.getExtra().getStickerData() != null))
        {
          adapter.tvCollect.setVisibility(View.GONE);
          adapter.divider4.setVisibility(View.GONE);
        }
      }
      else if (this.chatMessage.getType() == 7)
      {
        adapter.tvCollect.setVisibility(View.GONE);
        adapter.divider4.setVisibility(View.GONE);
      }
      else
      {
        adapter.tvCollect.setVisibility(View.VISIBLE);
        adapter.divider4.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      adapter.tvCollect.setVisibility(View.GONE);
      adapter.divider4.setVisibility(View.GONE);
    }
    // -2 is WRAP_CONTENT for both width and height.
    adapter.popupWindow = new PopupWindow(dialogView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    adapter.popupWindow.setOutsideTouchable(true);
    // A background drawable is set together with outside-touchable because, on older Android
    // versions, a PopupWindow without one does not dismiss on outside touches.
    adapter.popupWindow.setBackgroundDrawable(new BitmapDrawable());
    // Copy and its divider appear only for text messages.
    adapter.tvActionCopy.setVisibility(adapter.isText(this.chatMessage) ? View.VISIBLE : View.GONE);
    adapter.divider.setVisibility(adapter.isText(this.chatMessage) ? View.VISIBLE : View.GONE);
    Log.e("messageTime==", String.valueOf(this.chatMessage.getDateSent()));
    // outgoing messages can be revoked within two minutes, otherwise only deleted
    if ((adapter.isIncoming(this.chatMessage)) && (this.chatMessage.getSendState() == QBMessageState.SUCCESS))
    {
      adapter.tvRevoke.setVisibility(View.GONE);
      adapter.divider3.setVisibility(View.GONE);
      adapter.tvDelete.setVisibility(View.VISIBLE);
      adapter.divider5.setVisibility(View.VISIBLE);
    }
    else if ((System.currentTimeMillis() - this.chatMessage.getDateSent() < 120000L) && (!adapter.isIncoming(this.chatMessage)) && (this.chatMessage.getSendState() == QBMessageState.SUCCESS))
    {
      // Example: a message sent 90000 ms ago shows revoke. At exactly 120000 ms this branch fails
      // and the next one shows delete instead.
      adapter.tvRevoke.setVisibility(View.VISIBLE);
      adapter.divider3.setVisibility(View.VISIBLE);
      adapter.tvDelete.setVisibility(View.GONE);
      adapter.divider5.setVisibility(View.GONE);
    }
    else if ((System.currentTimeMillis() - this.chatMessage.getDateSent() >= 120000L) && (!adapter.isIncoming(this.chatMessage)) && (this.chatMessage.getSendState() == QBMessageState.SUCCESS))
    {
      adapter.tvRevoke.setVisibility(View.GONE);
      adapter.divider3.setVisibility(View.GONE);
      adapter.tvDelete.setVisibility(View.VISIBLE);
      adapter.divider5.setVisibility(View.VISIBLE);
    }
    else
    {
      // Any message whose send state is not SUCCESS, incoming or outgoing, offers neither revoke
      // nor delete.
      adapter.tvRevoke.setVisibility(View.GONE);
      adapter.divider3.setVisibility(View.GONE);
      adapter.tvDelete.setVisibility(View.GONE);
      adapter.divider5.setVisibility(View.GONE);
    }
    adapter.tvDelete.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // Delete is handed to the activity with the message id. If the context is not a
        // ChatActivity, nothing happens and the popup stays open.
        if ((adapter.context instanceof ChatActivity))
        {
          adapter.context.showDeletePopupWindow(chatMessage.getId());
          adapter.popupWindow.dismiss();
        }
      }
    });
    adapter.tvRevoke.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // The age is checked again at click time because the popup may stay open after the
        // two-minute window has passed.
        if (System.currentTimeMillis() - chatMessage.getDateSent() < 120000L)
        {
          if ((adapter.context instanceof ChatActivity))
          {
            adapter.context.revokeMessage(chatMessage.getId(), chatMessage.getType() == 1);
            adapter.popupWindow.dismiss();
          }
        }
        else
        {
          Toaster.shortToast("撤销失败");
          adapter.popupWindow.dismiss();
        }
      }
    });
    adapter.tvActionCopy.setOnClickListener(new View.OnClickListener()
    {
      // Reachable only for text messages, since the copy button is hidden otherwise. The body goes
      // through dealAtExpression with the dialog id before it is copied.
      public void onClick(View view)
      {
        ((ClipboardManager)adapter.context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("message", ExpressionUtil.dealAtExpression(adapter.context, chatMessage.getBody(), chatMessage.getDialogId(), 0, null)));
        adapter.popupWindow.dismiss();
      }
    });
    adapter.tvActionForward.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        Intent intent = new Intent(adapter.context, ForwardMessageActivity.class);
        // Forwards the chatMessage captured when the row was bound.
        intent.putExtra("message", chatMessage);
        adapter.context.startActivity(intent);
        adapter.popupWindow.dismiss();
      }
    });
    adapter.tvCollect.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        new WMUserFavoritesData().setMessage(chatMessage);
        List list = new ArrayList<>();
        switch (chatMessage.getType())
        {
        case 1:
          // A sticker message only gets a toast and leaves the list empty, so the failure toast
          // below also shows.
          if ((chatMessage.getExtra() != null) && (chatMessage.getExtra().getStickerData() != null))
          {
            Toaster.shortToast("表情收藏无法展示");
            break;
          }
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
          // The body is added without an empty check, so a non-sticker type 1 message always
          // reaches the save call.
          list.add(chatMessage.getBody());
          break;
        case 2:
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
          break;
        case 3:
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
          break;
        case 4:
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
          if (!TextUtils.isEmpty(chatMessage.getBody()))
            list.add(chatMessage.getBody());
          break;
        case 5:
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
          break;
        case 7:
          // Type 7 is never saved because its list stays empty.
          Toaster.shortToast("名片收藏无法展示");
          break;
        case 8:
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
          break;
        case 9:
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
          if (!TextUtils.isEmpty(chatMessage.getBody()))
            list.add(chatMessage.getBody());
          if ((chatMessage.getExtra() != null) && (!TextUtils.isEmpty(chatMessage.getExtra().getAddressDetail())))
            list.add(chatMessage.getExtra().getAddressDetail());
          break;
        case 10:
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getFullName());
          if (!TextUtils.isEmpty(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName()))
            list.add(QbUsersDbManager.getInstance(adapter.context).getUserById1(chatMessage.getSenderId()).getNickName());
          if (!TextUtils.isEmpty(chatMessage.getExtra().getArticleTitle()))
            list.add(chatMessage.getExtra().getArticleTitle());
          if (!TextUtils.isEmpty(chatMessage.getExtra().getArticleDescription()))
            list.add(chatMessage.getExtra().getArticleDescription());
          break;
        default:
          break;
        }
        // An empty list skips the network call. Types not listed here end in the failure toast as
        // well.
        if ((list != null) && (list.size() > 0))
        {
          // The favorite is keyed as "message" plus the id, so an id of "x1" gives "messagex1".
          WMUser.saveUserFavorites(IMManager.getCurrentUser().getId(), chatMessage, chatMessage.getType(), list, "message" + chatMessage.getId(), new WMEntityCallback<SaveFavoritesResponseModel>()
          {
            public void onSuccess(SaveFavoritesResponseModel model, Bundle bundle)
            {
              // The returned record is also stored locally, so the local collections match what
              // the server saved.
              CollectionsDbManager.getInstance(adapter.context).saveCollection(model.getData());
              Toaster.shortToast("收藏成功！");
            }

            public void onError(WMResponseException e, Bundle bundle)
            {
              Log.e("收藏失败", e.getMessage());
              Toaster.shortToast("收藏失败！");
            }
          });
        }
        else
        {
          Toaster.shortToast("收藏失败！");
        }
        // The popup closes right away. The save result arrives later as a toast from the callback.
        adapter.popupWindow.dismiss();
      }
    });
    adapter.tvMore.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // The popup is closed before the activity enters edit mode. EDIT_MODE is static, so every
        // ChatActivity shares it.
        adapter.popupWindow.dismiss();
        ChatActivity.EDIT_MODE = true;
        adapter.context.setEditMode(true);
      }
    });
    if (adapter.popupWindow.isShowing())
      adapter.popupWindow.dismiss();
    int[] location = new int[2];
    // Screen coordinates match showAtLocation with gravity 0 (Gravity.NO_GRAVITY), where x and y
    // are absolute offsets.
    view.getLocationOnScreen(location);
    Log.d("=======55", location[0] + "----" + location[1] + "-----" + adapter.popupWindow.getContentView().getMeasuredHeight());
    if (showBelow)
    {
      // Below: the popup's top edge sits at the row's bottom edge.
      adapter.popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] + view.getMeasuredHeight());
    }
    else
    {
      // Above: the popup's measured height is subtracted so its bottom meets the row's top. A row
      // top of 800 and a popup height of 150 give y = 650.
      adapter.popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] - adapter.popupWindow.getContentView().getMeasuredHeight());
    }
  }
}
