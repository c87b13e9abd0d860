/*
 * Feeds a list with the messages of one search hit: a MessageSearchResult holding one dialog's
 * matching messages, its name, type and avatar. getView binds each row. The message body goes
 * through ExpressionUtil.dealAtExpression, then every case-insensitive occurrence of the keyword
 * is colored blue. For group dialogs the row title and avatar come from the sender, looked up in
 * QbUsersDbManager and NickNameDbHelper; for other dialogs they come from the dialog itself. Rows
 * are recycled through a ViewHolder stored in the view tag, so each branch sets the visibility of
 * both avatar views.
 */
package com.jalbenia.im.wemeeting.search.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBChatMessage;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.ExpressionUtil;
import com.jalbenia.im.core.utils.ResourceUtils;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.NickNameDbHelper;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui_demo.model.MessageSearchResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class MessageSearchResultAdapter extends BaseAdapter {

    private Context context;
    /**
     * Positions map one to one onto getMessages(), so getCount, getItem and getView all read the
     * same list.
     */
    private MessageSearchResult messageResult;
    /**
     * Search text to highlight; null or empty turns highlighting off, and matching ignores case.
     */
    private String keyword;

    public MessageSearchResultAdapter(Context context, MessageSearchResult messageResult, String keyword){
        this.context = context;
        this.messageResult = messageResult;
        this.keyword = keyword;
    }

    @Override
    public int getCount() {
        return messageResult.getMessages().size();
    }

    @Override
    public Object getItem(int i) {
        return messageResult.getMessages().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id refers to the same message only while the list
        // is unchanged.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // A null view means no row can be reused, so one is inflated and its child views are
        // cached in a ViewHolder on the tag; otherwise the cached holder is read back.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_message, null);
            holder = new ViewHolder();

            holder.messageBody = view.findViewById(R.id.text_dialog_last_message);
            holder.dialogName = view.findViewById(R.id.text_dialog_name);

            holder.avatarTextView = view.findViewById(R.id.default_dialog_avatar);
            holder.dialogImageView = view.findViewById(R.id.image_dialog_icon);
            holder.layoutDialogAvatar = view.findViewById(R.id.layout_dialog_avatar);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        QBChatMessage msg = messageResult.getMessages().get(i);
        String body = msg.getBody();
        holder.messageBody.setText(msg.getBody());
        // The keyword is matched against the processed body, not the raw one, so highlight
        // positions refer to the text actually shown.
        body = ExpressionUtil.dealAtExpression(context, body, msg.getDialogId(), 0,holder.messageBody );
        holder.messageBody.setText(body);

        SpannableStringBuilder builder = new SpannableStringBuilder(holder.messageBody.getText().toString());
        if(!TextUtils.isEmpty(keyword)){
            if(body.toUpperCase().contains(keyword.toUpperCase())){
                int index = body.toUpperCase().indexOf(keyword.toUpperCase());
                // Each match gets a blue span, and the next search starts one past the last match
                // start, so overlapping hits all count: keyword "aa" in "aaaa" gets spans at 0, 1
                // and 2.
                while(index != -1){
                    builder.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(R.color.color_blue_accent)),index,index + keyword.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = body.toUpperCase().indexOf(keyword.toUpperCase(),index + 1);
                }
                // The builder replaces the plain text only when there was a match; without one the
                // row keeps the plain body set above.
                holder.messageBody.setText(builder);
            }
        }
        // The dialog name is the default title; the group branch below may overwrite it with the
        // sender's name.
        holder.dialogName.setText(messageResult.getDialogName());

        if(messageResult.getType().equals(QBDialogType.GROUP)) {
            // A group row needs both a sender id and a locally stored user for it; otherwise it
            // falls back to the default icon below, with the dialog name as title.
            if(messageResult.getMessages().get(i).getSenderId() != null && QbUsersDbManager.getInstance(context).getUserById(messageResult.getMessages().get(i).getSenderId()) != null) {
                QBUser user = QbUsersDbManager.getInstance(context).getUserById(messageResult.getMessages().get(i).getSenderId());

                Log.d("searchResult",messageResult.getMessages().get(0).getSenderId());
                // Title priority is memo, then the sender's nickname in this dialog, then full
                // name; if all three are empty, the dialog name stays.
                if(!TextUtils.isEmpty(user.getMemo())){
                    holder.dialogName.setText(user.getMemo());
                }else if(!TextUtils.isEmpty(NickNameDbHelper.getInstance(context).queryNickName(msg.getDialogId(),user.getId()))) {
                    holder.dialogName.setText(NickNameDbHelper.getInstance(context).queryNickName(msg.getDialogId(),user.getId()));
                }else if(!TextUtils.isEmpty(user.getFullName())){
                    holder.dialogName.setText(user.getFullName());
                }
                if(TextUtils.isEmpty(user.getAvatar())){
                    // The text avatar shows the last two characters of the full name, e.g. "abcd"
                    // gives "cd". Names of two or fewer characters are used whole, and a missing
                    // full name as an empty one.
                    String name = user.getFullName() == null ? "" : user.getFullName();
                    if (name.length()>2)
                        name = name.substring(name.length()-2,name.length());

                    // The color is picked from the hash of the shown characters, so equal text
                    // always passes the same value; mutate() gives this background its own state,
                    // so the tint does not reach other views sharing the drawable.
                    int colorBackground = UiUtils.getCircleColor(name.hashCode());
                    ((GradientDrawable)holder.avatarTextView.getBackground().mutate()).setColor(colorBackground);
                    holder.avatarTextView.setText(name);
                    // Both visibilities are set because a recycled row may still show the other
                    // kind of avatar.
                    holder.dialogImageView.setVisibility(View.GONE);
                    holder.avatarTextView.setVisibility(View.VISIBLE);
                }else{
                    // The one-to-one icon shows while the image loads and stays if the load fails.
                    RequestOptions options = new RequestOptions();
                    options.error(R.drawable.icon_dialog_1v1);
                    options.placeholder(R.drawable.icon_dialog_1v1);
                    Glide.with(context).load(user.getSmallAvatar()).apply(options).into(holder.dialogImageView);
                    holder.dialogImageView.setVisibility(View.VISIBLE);
                    holder.avatarTextView.setVisibility(View.GONE);
                }
            }else{
                // Clearing cancels any Glide load still aimed at this recycled ImageView, so an
                // earlier row's image cannot replace the default icon.
                Glide.with(context).clear(holder.dialogImageView);
                holder.dialogImageView.setImageResource(R.drawable.icon_dialog_1v1);
                holder.dialogImageView.setVisibility(View.VISIBLE);
                holder.avatarTextView.setVisibility(View.GONE);
            }
        }else {
            // Non-group dialogs use the dialog's own avatar; without one, a text avatar from the
            // last two characters of the dialog name is shown.
            if (TextUtils.isEmpty(messageResult.getDialogAvatar())) {
                String name = messageResult.getDialogName();
                if (name.length()>2)
                    name = name.substring(name.length()-2,name.length());

                int colorBackground = UiUtils.getCircleColor(name.hashCode());
                ((GradientDrawable)holder.avatarTextView.getBackground().mutate()).setColor(colorBackground);
                holder.avatarTextView.setVisibility(View.VISIBLE);
                holder.dialogImageView.setVisibility(View.GONE);
                holder.avatarTextView.setText(name);
            } else {
                // Loads the dialog avatar straight into the image view, which is then shown in
                // place of the text avatar.
                Glide.with(context).load(messageResult.getDialogAvatar()).into(holder.dialogImageView);
                holder.dialogImageView.setVisibility(View.VISIBLE);
                holder.avatarTextView.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Caches the row's child views, so findViewById runs once per inflated row rather than on
     * every bind.
     */
    private class ViewHolder {
        TextView dialogName;
        TextView messageBody;

        TextView avatarTextView;
        ImageView dialogImageView;
        View layoutDialogAvatar;
    }
}
