/*
 * Lists chat messages found for one member, showing a short text per message type along with the
 * sender's name and avatar. Each bind looks up the sender by id in QbUsersDbManager, and a missing
 * sender gets a fixed placeholder name and a text avatar. Rows reuse a ViewHolder stored in the
 * view's tag.
 */
package com.jalbenia.im.wemeeting.dialog.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.ExpressionUtil;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class DialogMessageSearchByMenberAdapter extends BaseAdapter {

    private Context context;
    private List<QBChatMessage> messageResult;

    public DialogMessageSearchByMenberAdapter(Context context, List<QBChatMessage> dialogs) {
        this.context = context;
        this.messageResult = dialogs;
    }

    @Override
    public int getCount() {
        return messageResult.size();
    }

    @Override
    public Object getItem(int position) {
        return messageResult.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            // Inflated with a null parent, so the layout's root params are not applied.
            view = LayoutInflater.from(context).inflate(R.layout.list_item_message, null);
            holder = new ViewHolder();
            holder.messageBody = (TextView) view.findViewById(R.id.text_dialog_last_message);
            holder.dialogName = (TextView) view.findViewById(R.id.text_dialog_name);
            holder.avatarTextView = (TextView) view.findViewById(R.id.default_dialog_avatar);
            holder.dialogImageView = (ImageView) view.findViewById(R.id.image_dialog_icon);
            holder.layoutDialogAvatar = view.findViewById(R.id.layout_dialog_avatar);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        QBChatMessage chatMessage = messageResult.get(position);
        String body = null;

        // Type 1 text passes through ExpressionUtil.dealAtExpression with the dialog id and the
        // target TextView; types 2, 3 and 4 are replaced by fixed bracketed labels; any other type
        // shows the raw body.
        switch (chatMessage.getType()) {
            case 1:
                body = chatMessage.getBody();
                body = ExpressionUtil.dealAtExpression(context, body, chatMessage.getDialogId(), 0, holder.messageBody);
                break;
            case 2:
                body = "[语音]";
                break;
            case 3:
                body = "[图片]";
                break;
            case 4:
                body = "[文件]";
                break;
            default:
                body = chatMessage.getBody();
                break;
        }
        // Set on every bind so a recycled row never keeps the previous message.
        holder.messageBody.setText(body);
        // Null when the sender id is absent from the local user database.
        QBUser user = QbUsersDbManager.getInstance(context).getUserById(chatMessage.getSenderId());
        if (user != null) {
            holder.dialogName.setText(user.getFullName());
        } else {
            holder.dialogName.setText("用户名");
        }

        // Senders missing from the local database get a text avatar
        if (user == null || TextUtils.isEmpty(user.getAvatar())) {
            // Uses the full name, or the placeholder when there is no user or no name, and keeps
            // the last two characters; "Ann" becomes "nn".
            String photoUrlUsr = user != null && user.getFullName() != null ? user.getFullName() : "用户名";
            if (photoUrlUsr.length() > 2) {
                photoUrlUsr = photoUrlUsr.substring(photoUrlUsr.length() - 2, photoUrlUsr.length());
            }
            int colorFromResource = UiUtils.getCircleColor(photoUrlUsr.hashCode());
            int color = colorFromResource;

            // mutate() isolates this row's background so the color does not reach other views that
            // use the same drawable.
            GradientDrawable shapeDrawable = (GradientDrawable) holder.avatarTextView.getBackground().mutate();
            shapeDrawable.setColor(color);

            holder.avatarTextView.setVisibility(View.VISIBLE);
            holder.dialogImageView.setVisibility(View.GONE);
            holder.avatarTextView.setText(photoUrlUsr);
        } else {
            // Loads the small avatar image into the row and shows it in place of the text avatar.
            Glide.with(context)
                    .load(user.getSmallAvatar())
                    .into(holder.dialogImageView);

            holder.dialogImageView.setVisibility(View.VISIBLE);
            holder.avatarTextView.setVisibility(View.GONE);
        }

        return view;
    }

    private class ViewHolder {
        TextView messageBody;
        TextView dialogName;
        View layoutDialogAvatar;
        ImageView dialogImageView;
        TextView avatarTextView;
    }
}
