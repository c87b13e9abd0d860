/*
 * Which actions the popup offers depends on the message's type, send state, direction and age.
 * Each button gets a menu listener that holds this object, and the popup is placed above or below
 * the pressed view. The menu listeners read the message and position captured here and close the
 * popup through the adapter field set here, so they only work after a long press has run. Views
 * found in the freshly inflated layout are written into adapter fields, which overwrites those
 * from any earlier press.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.wemeeting.R;

/**
 * Long-press handler for the content of one chat row: builds the action popup (delete, revoke,
 * copy, forward, collect, more) beside the row, its buttons being the ChatAdapterContentMenu*
 * listeners. The popup and its views are stored on the adapter, so each long press replaces the
 * previous ones.
 */
class ChatAdapterContentLongClickListener implements View.OnLongClickListener {
    final ChatAdapter adapter;
    /**
     * Message captured when the row was bound. The menu listeners act on this object, not on
     * whatever the adapter holds at that position later.
     */
    final QBChatMessage chatMessage;
    /**
     * Adapter position of the row. It is only compared with the first visible position to choose
     * the popup side.
     */
    final int position;

    ChatAdapterContentLongClickListener(ChatAdapter adapter, QBChatMessage chatMessage, int position) {
        this.adapter = adapter;
        this.chatMessage = chatMessage;
        this.position = position;
    }

    /**
     * Returning true consumes the long press, so the same touch does not also reach a click
     * handler.
     */
    public boolean onLongClick(View view) {
        Log.w("长按了", "文字长按了======1");
        showDialog(view);
        return true;
    }

    private void showDialog(View view) {
        // the first visible item has no room above it, so the popup is shown below it
        boolean showBelow = adapter.context.getFirstVisiblePosition() == position;
        // Inflated without a parent, so the popup's size comes only from the measure call below
        // and the WRAP_CONTENT sizes of the popup.
        View contentView = LayoutInflater.from(adapter.context).inflate(R.layout.dialog_long_click, null);
        // Measuring gives the content a height before it is shown. The above placement subtracts
        // that height, and it would be 0 without this call.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        View copyParent = contentView.findViewById(R.id.view_copy_parent);
        // These adapter fields are replaced on each press, so the menu listeners always touch the
        // views of the newest popup.
        adapter.tvActionCopy = (TextView) contentView.findViewById(R.id.tv_copy);
        adapter.tvActionForward = (TextView) contentView.findViewById(R.id.tv_transmit);
        adapter.tvRevoke = (TextView) contentView.findViewById(R.id.tv_revoke);
        adapter.tvDelete = (TextView) contentView.findViewById(R.id.tv_delete);
        adapter.tvCollect = (TextView) contentView.findViewById(R.id.tv_collect);
        adapter.tvMore = (TextView) contentView.findViewById(R.id.tv_more);
        adapter.divider = contentView.findViewById(R.id.divider);
        adapter.divider2 = contentView.findViewById(R.id.divider2);
        adapter.divider3 = contentView.findViewById(R.id.divider3);
        adapter.divider4 = contentView.findViewById(R.id.divider4);
        adapter.divider5 = contentView.findViewById(R.id.divider5);
        // The background is picked to match the side, with the opposite drawable when the popup
        // opens below the row.
        copyParent.setBackgroundResource(showBelow ? R.drawable.bg_dialog_long_click_opposite : R.drawable.bg_dialog_long_click);

        // No collect for system and call rows, stickers and cards.
        if (adapter.isSystem(chatMessage) || adapter.isCall(chatMessage)) {
            adapter.tvCollect.setVisibility(View.GONE);
            adapter.divider4.setVisibility(View.GONE);
        } else if (chatMessage.getType() == 1) {
            if (chatMessage.getExtra() != null && chatMessage.getExtra().getStickerData() != null) {
                adapter.tvCollect.setVisibility(View.GONE);
                adapter.divider4.setVisibility(View.GONE);
            }
        } else if (chatMessage.getType() == 7) {
            adapter.tvCollect.setVisibility(View.GONE);
            adapter.divider4.setVisibility(View.GONE);
        } else {
            adapter.tvCollect.setVisibility(View.VISIBLE);
            adapter.divider4.setVisibility(View.VISIBLE);
        }

        // WRAP_CONTENT lets the popup take the measured size of its content.
        adapter.popupWindow = new PopupWindow(contentView,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        adapter.popupWindow.setOutsideTouchable(true);
        // Together with outside touchable, a background drawable lets a touch outside the popup
        // dismiss it.
        adapter.popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // Copy only for text.
        adapter.tvActionCopy.setVisibility(adapter.isText(chatMessage) ? View.VISIBLE : View.GONE);
        adapter.divider.setVisibility(adapter.isText(chatMessage) ? View.VISIBLE : View.GONE);

        // Sent messages only: incoming ones can be deleted, own ones revoked within two minutes
        // and deleted after that.
        boolean success = chatMessage.getSendState() == QBMessageState.SUCCESS;
        // Age is compared with 120000 ms. A message sent 90000 ms ago counts as young, one sent
        // 150000 ms ago does not.
        boolean young = System.currentTimeMillis() - chatMessage.getDateSent() < 2 * 60 * 1000;
        boolean revoke = success && !adapter.isIncoming(chatMessage) && young;
        // Traced cases: an own message sent 90 s ago shows revoke only, one sent 150 s ago shows
        // delete only, an incoming one shows delete only, and one not in SUCCESS state shows
        // neither.
        boolean delete = success && (adapter.isIncoming(chatMessage) || !young);
        adapter.tvRevoke.setVisibility(revoke ? View.VISIBLE : View.GONE);
        adapter.divider3.setVisibility(revoke ? View.VISIBLE : View.GONE);
        adapter.tvDelete.setVisibility(delete ? View.VISIBLE : View.GONE);
        adapter.divider5.setVisibility(delete ? View.VISIBLE : View.GONE);

        // Each menu listener receives this object and reaches the message, position, adapter and
        // popup through it.
        adapter.tvDelete.setOnClickListener(new ChatAdapterContentMenuDeleteClickListener(this));
        adapter.tvRevoke.setOnClickListener(new ChatAdapterContentMenuRevokeClickListener(this));
        adapter.tvActionCopy.setOnClickListener(new ChatAdapterContentMenuCopyClickListener(this));
        adapter.tvActionForward.setOnClickListener(new ChatAdapterContentMenuForwardClickListener(this));
        adapter.tvCollect.setOnClickListener(new ChatAdapterContentMenuCollectClickListener(this));
        adapter.tvMore.setOnClickListener(new ChatAdapterContentMenuEditModeClickListener(this));

        int[] location = new int[2];
        // Screen coordinates of the pressed view's top-left corner. With NO_GRAVITY they serve
        // directly as the popup's position.
        view.getLocationOnScreen(location);
        if (showBelow) {
            // Below: the popup's top meets the view's bottom, so a view at y 300 with height 120
            // puts the popup at y 420.
            adapter.popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] + view.getMeasuredHeight());
        } else {
            // Above: the popup is lifted by its own measured height, so a view at y 300 and a
            // popup 80 high give y 220, and the popup's bottom touches the view's top.
            adapter.popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0],
                    location[1] - adapter.popupWindow.getContentView().getMeasuredHeight());
        }
    }
}
