package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBMessageState;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.CoreApp;
import com.jalbenia.im.core.ui.adapter.BaseListAdapter;
import com.jalbenia.im.core.utils.ExpressionUtil;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui_demo.widget.RoundAngleImageView;
import com.jalbenia.im.wemeeting.utils.DraftPreferenceUtil;
import com.jalbenia.im.wemeeting.utils.TimeUtils;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Rows of the conversation list: avatar, name, last message (or the unsent draft), time, unread
 * count, "[有人@我]" mark, mute icon; pinned dialogs get a shaded background.
 */
public class DialogsAdapter extends BaseListAdapter<QBChatDialog> {

    public DialogsAdapter(Context context, List<QBChatDialog> dialogs) {
        super(context, dialogs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_dialog, parent, false);
            holder = new ViewHolder();
            holder.dialogImageView = (RoundAngleImageView) convertView.findViewById(R.id.image_dialog_icon);
            holder.avatarTextView = (TextView) convertView.findViewById(R.id.default_dialog_avatar);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.text_dialog_name);
            holder.lastMessageTextView = (TextView) convertView.findViewById(R.id.text_dialog_last_message);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.text_dialog_time);
            holder.unreadTextView = (TextView) convertView.findViewById(R.id.text_dialog_unread_count);
            holder.atTextView = (TextView) convertView.findViewById(R.id.text_dialog_at);
            holder.stateImageView = (ImageView) convertView.findViewById(R.id.image_dialog_state);
            holder.muteImageView = (ImageView) convertView.findViewById(R.id.image_dialog_mute);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        QBChatDialog dialog = getItem(position);
        convertView.setBackgroundResource(dialog.isTop() ? R.color.dialog_top_background : R.color.dialog_background);

        bindAvatar(holder, dialog);
        holder.nameTextView.setText(QbDialogUtils.getDialogNameExceptSelf(dialog));

        // A saved draft replaces the last message and its time until it is sent or cleared.
        String draft = DraftPreferenceUtil.getDraft(dialog.getDialogId());
        long time = dialog.getLastMessageDateSent();
        if (!TextUtils.isEmpty(draft)) {
            holder.lastMessageTextView.setText(context.getString(R.string.dialog_draft, draft));
            time = DraftPreferenceUtil.getDraftTime(dialog.getDialogId());
            holder.stateImageView.setVisibility(View.GONE);
        } else {
            holder.lastMessageTextView.setText(getLastMessageText(dialog));
            QBMessageState state = dialog.getLastMessageState();
            boolean failed = state == QBMessageState.FAILURE || state == QBMessageState.FILEFAILURE;
            holder.stateImageView.setVisibility(failed ? View.VISIBLE : View.GONE);
        }
        holder.timeTextView.setText(time > 0 ? TimeUtils.formatDialogLongDate(time) : "");

        int unread = dialog.getUnreadMessageCount() == null ? 0 : dialog.getUnreadMessageCount();
        if (unread > 0) {
            holder.unreadTextView.setVisibility(View.VISIBLE);
            holder.unreadTextView.setText(unread > 99 ? "99+" : String.valueOf(unread));
        } else {
            holder.unreadTextView.setVisibility(View.GONE);
        }
        int hasAt = dialog.isHasAt() == null ? 0 : dialog.isHasAt();
        holder.atTextView.setVisibility(hasAt > 0 && unread > 0 ? View.VISIBLE : View.GONE);
        holder.muteImageView.setVisibility(dialog.isMute() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * The last message with @ids turned into names; in groups it is prefixed by the sender's name
     * when somebody else sent it.
     */
    private String getLastMessageText(QBChatDialog dialog) {
        String body = dialog.getLastMessage();
        if (TextUtils.isEmpty(body)) {
            return "";
        }
        body = ExpressionUtil.changeIdToName(context, body, 0);
        String senderId = dialog.getLastMessageUserId();
        if (dialog.getType() == QBDialogType.GROUP && !TextUtils.isEmpty(senderId)
                && !"system".equals(senderId)
                && !senderId.equals(SharedPreferencesUtil.getQbUser().getId())) {
            QBUser sender = QbUsersDbManager.getInstance(CoreApp.getInstance()).getUserById(senderId);
            if (sender != null) {
                return QbDialogUtils.getUserName(dialog, sender) + ": " + body;
            }
        }
        return body;
    }

    private void bindAvatar(ViewHolder holder, QBChatDialog dialog) {
        if (dialog.getType() == QBDialogType.GROUP) {
            holder.avatarTextView.setVisibility(View.GONE);
            holder.dialogImageView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(dialog.getPhoto())) {
                holder.dialogImageView.setImageResource(R.drawable.ic_chat_group);
            } else {
                Glide.with(context).load(dialog.getSmallPhoto()).into(holder.dialogImageView);
            }
            return;
        }
        String opponentId = QbDialogUtils.getOpponentIdForPrivateDialog(dialog);
        QBUser user = opponentId == null ? null
                : QbUsersDbManager.getInstance(CoreApp.getInstance()).getUserById(opponentId);
        if (user != null && !TextUtils.isEmpty(user.getAvatar())) {
            Glide.with(context).load(user.getSmallAvatar()).into(holder.dialogImageView);
            holder.dialogImageView.setVisibility(View.VISIBLE);
            holder.avatarTextView.setVisibility(View.GONE);
            return;
        }
        // Without an avatar, a coloured badge shows the last two characters of the name.
        String name = user != null && !TextUtils.isEmpty(user.getFullName())
                ? user.getFullName() : QbDialogUtils.getDialogNameExceptSelf(dialog);
        if (name == null) {
            name = "";
        }
        String last2Char = name.length() > 2 ? name.substring(name.length() - 2) : name;
        ((GradientDrawable) holder.avatarTextView.getBackground().mutate()).setColor(UiUtils.getCircleColor(last2Char.hashCode()));
        holder.avatarTextView.setText(last2Char);
        holder.avatarTextView.setVisibility(View.VISIBLE);
        holder.dialogImageView.setVisibility(View.GONE);
    }

    static class ViewHolder {
        RoundAngleImageView dialogImageView;
        TextView avatarTextView;
        TextView nameTextView;
        TextView lastMessageTextView;
        TextView timeTextView;
        TextView unreadTextView;
        TextView atTextView;
        ImageView stateImageView;
        ImageView muteImageView;
    }
}
