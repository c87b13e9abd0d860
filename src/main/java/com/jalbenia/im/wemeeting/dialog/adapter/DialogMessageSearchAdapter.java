/*
 * Lists chat messages found by a keyword search. Each case-insensitive occurrence of the keyword
 * in a message body is colored, and the row shows the sender's name and avatar. The sender is
 * looked up by id in QbUsersDbManager on every bind, and unknown senders get a fixed placeholder
 * name and a text avatar. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.jalbenia.im.wemeeting.dialog.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.ResourceUtils;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class DialogMessageSearchAdapter extends BaseAdapter {

    private Context context;
    private List<QBChatMessage> messageResult;
    private String searchKeyword;

    public DialogMessageSearchAdapter(Context context, List<QBChatMessage> dialogs, String searchKeyWord) {
        this.context = context;
        this.messageResult = dialogs;
        this.searchKeyword = searchKeyWord;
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
        String body = chatMessage.getBody();
        // Plain text is set first so a recycled row loses old spans; the highlighted version
        // replaces it only when the keyword occurs.
        holder.messageBody.setText(body);

        SpannableStringBuilder builder = new SpannableStringBuilder(holder.messageBody.getText()
                .toString());
        // Both strings are uppercased for the check, so keyword "meet" matches "Meet" in the body.
        if (searchKeyword != null && body.toUpperCase().contains(searchKeyword.toUpperCase())) {      // 关键词内容变色
            int fcsStart = 0;
            fcsStart = body.toUpperCase().indexOf(searchKeyword.toUpperCase());
            // Each pass colors one match and searches again from the next index, so overlapping
            // matches are colored too; e.g. body "Hello hello" with "llo" colors 2–5 and 8–11, and
            // the loop ends when indexOf returns -1.
            while (fcsStart != -1) {
                builder.setSpan(new ForegroundColorSpan(ResourceUtils
                                .getColor(R.color.color_blue_accent)), fcsStart,
                        fcsStart + searchKeyword.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                fcsStart = body.toUpperCase().indexOf(
                        searchKeyword.toUpperCase(), fcsStart + 1);
            }
            holder.messageBody.setText(builder);
        }

        // A null user means the sender id is not in the local user database.
        QBUser user = QbUsersDbManager.getInstance(context).getUserById(chatMessage.getSenderId());
        if (user != null) {
            holder.dialogName.setText(user.getFullName());
        } else {
            holder.dialogName.setText("用户名");
        }


        // Senders missing from the local database get a text avatar
        if (user == null || TextUtils.isEmpty(user.getAvatar())) {
            // The text comes from the full name, or from the placeholder when there is no user or
            // no name, cut to its last two characters.
            String photoUrlUsr = user != null && user.getFullName() != null ? user.getFullName() : "用户名";
            if (photoUrlUsr.length() > 2) {
                photoUrlUsr = photoUrlUsr.substring(photoUrlUsr.length() - 2, photoUrlUsr.length());
            }
            int colorFromResource = UiUtils.getCircleColor(photoUrlUsr.hashCode());
            int color = colorFromResource;

            // mutate() keeps the color on this row's background instead of on every view sharing
            // the drawable.
            GradientDrawable shapeDrawable = (GradientDrawable) holder.avatarTextView.getBackground().mutate();
            shapeDrawable.setColor(color);

           holder.avatarTextView.setVisibility(View.VISIBLE);
            holder.dialogImageView.setVisibility(View.GONE);
            holder.avatarTextView.setText(photoUrlUsr);
        } else {
            // Remote avatar: the image view is shown and the text avatar hidden, which undoes
            // either state left by a recycled row.
            Glide.with(context)
                    .load(user.getAvatar())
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
