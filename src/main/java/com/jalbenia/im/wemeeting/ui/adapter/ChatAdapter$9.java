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
 * copy, forward, collect, more) beside the row, its buttons being ChatAdapter$9$1..$9$6. The popup
 * and its views are stored on the adapter, so each long press replaces the previous ones.
 */
class ChatAdapter$9 implements View.OnLongClickListener {
    final ChatAdapter this$0;
    final QBChatMessage val$chatMessage;
    final int val$position;

    ChatAdapter$9(ChatAdapter adapter, QBChatMessage chatMessage, int position) {
        this.this$0 = adapter;
        this.val$chatMessage = chatMessage;
        this.val$position = position;
    }

    public boolean onLongClick(View view) {
        Log.w("长按了", "文字长按了======1");
        showDialog(view);
        return true;
    }

    private void showDialog(View view) {
        // the first visible item has no room above it, so the popup is shown below it
        boolean showBelow = this$0.context.getFirstVisiblePosition() == val$position;
        View contentView = LayoutInflater.from(this$0.context).inflate(R.layout.dialog_long_click, null);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        View copyParent = contentView.findViewById(R.id.view_copy_parent);
        this$0.tvActionCopy = (TextView) contentView.findViewById(R.id.tv_copy);
        this$0.tvActionForward = (TextView) contentView.findViewById(R.id.tv_transmit);
        this$0.tvRevoke = (TextView) contentView.findViewById(R.id.tv_revoke);
        this$0.tvDelete = (TextView) contentView.findViewById(R.id.tv_delete);
        this$0.tvCollect = (TextView) contentView.findViewById(R.id.tv_collect);
        this$0.tvMore = (TextView) contentView.findViewById(R.id.tv_more);
        this$0.divider = contentView.findViewById(R.id.divider);
        this$0.divider2 = contentView.findViewById(R.id.divider2);
        this$0.divider3 = contentView.findViewById(R.id.divider3);
        this$0.divider4 = contentView.findViewById(R.id.divider4);
        this$0.divider5 = contentView.findViewById(R.id.divider5);
        copyParent.setBackgroundResource(showBelow ? R.drawable.bg_dialog_long_click_opposite : R.drawable.bg_dialog_long_click);

        // No collect for system and call rows, stickers and cards.
        if (this$0.isSystem(val$chatMessage) || this$0.isCall(val$chatMessage)) {
            this$0.tvCollect.setVisibility(View.GONE);
            this$0.divider4.setVisibility(View.GONE);
        } else if (val$chatMessage.getType() == 1) {
            if (val$chatMessage.getExtra() != null && val$chatMessage.getExtra().getStickerData() != null) {
                this$0.tvCollect.setVisibility(View.GONE);
                this$0.divider4.setVisibility(View.GONE);
            }
        } else if (val$chatMessage.getType() == 7) {
            this$0.tvCollect.setVisibility(View.GONE);
            this$0.divider4.setVisibility(View.GONE);
        } else {
            this$0.tvCollect.setVisibility(View.VISIBLE);
            this$0.divider4.setVisibility(View.VISIBLE);
        }

        this$0.popupWindow = new PopupWindow(contentView,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        this$0.popupWindow.setOutsideTouchable(true);
        this$0.popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // Copy only for text.
        this$0.tvActionCopy.setVisibility(this$0.isText(val$chatMessage) ? View.VISIBLE : View.GONE);
        this$0.divider.setVisibility(this$0.isText(val$chatMessage) ? View.VISIBLE : View.GONE);

        // Sent messages only: incoming ones can be deleted, own ones revoked within two minutes
        // and deleted after that.
        boolean success = val$chatMessage.getSendState() == QBMessageState.SUCCESS;
        boolean young = System.currentTimeMillis() - val$chatMessage.getDateSent() < 2 * 60 * 1000;
        boolean revoke = success && !this$0.isIncoming(val$chatMessage) && young;
        boolean delete = success && (this$0.isIncoming(val$chatMessage) || !young);
        this$0.tvRevoke.setVisibility(revoke ? View.VISIBLE : View.GONE);
        this$0.divider3.setVisibility(revoke ? View.VISIBLE : View.GONE);
        this$0.tvDelete.setVisibility(delete ? View.VISIBLE : View.GONE);
        this$0.divider5.setVisibility(delete ? View.VISIBLE : View.GONE);

        this$0.tvDelete.setOnClickListener(new ChatAdapter$9$1(this));
        this$0.tvRevoke.setOnClickListener(new ChatAdapter$9$2(this));
        this$0.tvActionCopy.setOnClickListener(new ChatAdapter$9$3(this));
        this$0.tvActionForward.setOnClickListener(new ChatAdapter$9$4(this));
        this$0.tvCollect.setOnClickListener(new ChatAdapter$9$5(this));
        this$0.tvMore.setOnClickListener(new ChatAdapter$9$6(this));

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (showBelow) {
            this$0.popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] + view.getMeasuredHeight());
        } else {
            this$0.popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0],
                    location[1] - this$0.popupWindow.getContentView().getMeasuredHeight());
        }
    }
}
