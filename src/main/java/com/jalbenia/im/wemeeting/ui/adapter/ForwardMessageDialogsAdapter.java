/*
 * Lists chat dialogs as targets for forwarding or sharing a message. Each row is drawn as a group
 * or one-to-one dialog, with either an avatar or a coloured name badge. The showCheckBox flag
 * switches between two modes. In multi-select mode a tap toggles the row in the base adapter's
 * selection and reports the new count through OnDialogCheck. Otherwise a tap sends that single
 * dialog to the hosting activity's confirm step, which happens only under ForwardMessageActivity
 * or ShareToFriendActivity; under any other context a single-mode tap does nothing.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.CoreApp;
import com.jalbenia.im.core.ui.adapter.BaseSelectableListAdapter;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui.activity.ForwardMessageActivity;
import com.jalbenia.im.wemeeting.ui.activity.ShareToFriendActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.RoundAngleImageView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/// 转发消息/分享功能 - 选择聊天界面
public class ForwardMessageDialogsAdapter extends BaseSelectableListAdapter<QBChatDialog> {

    /**
     * When false, the adapter is in single-tap mode and rows hide their checkbox.
     */
    boolean showCheckBox = false;
    /**
     * In multi-select mode this is told the selection count after each toggle; it may be null.
     */
    OnDialogCheck listener;

    public ForwardMessageDialogsAdapter(Context context, List<QBChatDialog> dialogs, OnDialogCheck listener) {
        super(context, dialogs);
        this.listener = listener;
    }

    /// 多选或单选
    public void showCheckBox(boolean el) {
        // Redraws all rows so the checkbox visibility follows the new mode. The click handlers
        // read the field at tap time.
        showCheckBox = el;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            // Descendants are blocked from taking focus, so the checkbox does not take the tap and
            // the row's own click listener receives it.
            convertView = inflater.inflate(R.layout.list_item_dialog_forward, parent, false);
            ((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            holder = new ViewHolder();
            holder.nameTextView = (TextView) convertView.findViewById(R.id.tv_dialogName);
            holder.avatarTextView = (TextView) convertView.findViewById(R.id.default_dialog_avatar);
            holder.dialogImageView = (RoundAngleImageView) convertView.findViewById(R.id.image_dialog_icon);
            holder.tvNumber = (TextView) convertView.findViewById(R.id.tv_memberNumber);
            holder.tvIsFirst = (TextView) convertView.findViewById(R.id.tv_isFirst);
            holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final QBChatDialog dialog = getItem(position);
        // Only the row at position 0 shows this label; every other position, including a recycled
        // view, hides it.
        holder.tvIsFirst.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        // For a group with five occupant ids, the count renders as "(5人)".
        int memberNumber = dialog.getOccupantsIds().size();

        if (dialog.getType().equals(QBDialogType.GROUP)) {

            holder.tvNumber.setVisibility(View.VISIBLE);
            holder.tvNumber.setText("(" + memberNumber + "人)");
            holder.dialogImageView.setBackgroundResource(R.drawable.ic_chat_group);

            // Groups without a photo use the built-in group icon, and otherwise Glide loads the
            // small photo. The text badge is hidden in both cases.
            if (TextUtils.isEmpty(dialog.getPhoto())) {
                holder.dialogImageView.setImageResource(R.drawable.ic_chat_group);
                holder.dialogImageView.setVisibility(View.VISIBLE);
                holder.avatarTextView.setVisibility(View.GONE);
            } else {
                Glide.with(context).load(dialog.getSmallPhoto()).into(holder.dialogImageView);
                holder.dialogImageView.setVisibility(View.VISIBLE);
                holder.avatarTextView.setVisibility(View.GONE);
            }
        } else {

            holder.tvNumber.setVisibility(View.GONE);
            holder.dialogImageView.setBackgroundResource(R.drawable.icon_dialog_1v1);

            // One-to-one rows look up the other participant in the local user store; the result is
            // null for anyone not stored there.
            String participantID = QbDialogUtils.getOpponentIdForPrivateDialog(dialog);
            QBUser user = QbUsersDbManager.getInstance(CoreApp.getInstance()).getUserById(participantID);
            if (user == null || TextUtils.isEmpty(user.getAvatar())) {

                // Without an avatar, a text badge shows the last two characters of the full name,
                // e.g. "张小明" becomes "小明", or of the id for a user not stored locally (not a
                // friend). Names of two characters or fewer are used whole. The colour comes from
                // the hash of that text, so the same name always gets the same colour.
                String participantName = user != null ? user.getFullName() : participantID;
                String last2Char = participantName;
                if (last2Char.length() > 2) {
                    last2Char = last2Char.substring(last2Char.length() - 2, last2Char.length());
                }
                int color = UiUtils.getCircleColor(last2Char.hashCode());
                ((GradientDrawable) holder.avatarTextView.getBackground().mutate()).setColor(color);
                holder.avatarTextView.setVisibility(View.VISIBLE);
                holder.dialogImageView.setVisibility(View.GONE);
                holder.avatarTextView.setText(last2Char);
            } else {
                // When a stored avatar exists, Glide loads its small version into the image view
                // and the badge is hidden.
                Glide.with(context).load(user.getSmallAvatar()).into(holder.dialogImageView);
                holder.dialogImageView.setVisibility(View.VISIBLE);
                holder.avatarTextView.setVisibility(View.GONE);
            }
        }

        // The title is the dialog name computed without the current user.
        holder.nameTextView.setText(QbDialogUtils.getDialogNameExceptSelf(dialog));
        holder.cb.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // In multi-select mode, the box and the base adapter's selection are toggled
                // together, and the listener then gets the new size of selectedItems.
                if (showCheckBox) {
                    holder.cb.setChecked(!holder.cb.isChecked());
                    toggleSelection(position);
                    if (listener != null) {
                        listener.currentSelectedNum(selectedItems.size());
                    }
                } else {
                    // 单选:直接确认转发消息到此对话框
                    List<QBChatDialog> selectedDialogs = new ArrayList<>();
                    // Single mode hands the hosting activity a one-element list holding the tapped
                    // dialog.
                    selectedDialogs.add(getItem(position));


                    if (context instanceof ForwardMessageActivity) {
                        ((ForwardMessageActivity) context).showConfirmDialogs(selectedDialogs);
                    } else if (context instanceof ShareToFriendActivity) {
                        ((ShareToFriendActivity) context).showConfirmDialogs(selectedDialogs);
                    }
                }

            }
        });

        // The box is set from the selection state on every bind, so recycled rows show the correct
        // tick.
        holder.cb.setChecked(isItemSelected(position));

        return convertView;
    }

    static class ViewHolder {
        TextView nameTextView;
        TextView avatarTextView;
        TextView tvNumber;
        TextView tvIsFirst;
        CheckBox cb;
        RoundAngleImageView dialogImageView;
    }

    /**
     * Receives the number of selected dialogs after each toggle.
     */
    public interface OnDialogCheck {
        void currentSelectedNum(int size);
    }
}
