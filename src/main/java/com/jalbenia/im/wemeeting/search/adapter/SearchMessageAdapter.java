/*
 * Feeds the message section of a search screen from a list of MessageSearchResult, one per dialog
 * with matching messages, showing at most three rows unless showAll is set. A row with several
 * matches shows their count. A row with one match shows that message, processed by
 * ExpressionUtil.dealAtExpression and with keyword hits colored blue. Group dialogs show their
 * avatar or a group icon; other dialogs show their avatar or a two-character text avatar taken
 * from the dialog name. Rows are recycled through a ViewHolder stored in the view tag.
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
import com.jalbenia.im.core.utils.ExpressionUtil;
import com.jalbenia.im.core.utils.ResourceUtils;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.dialog.model.QBDialogType;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui_demo.model.MessageSearchResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class SearchMessageAdapter extends BaseAdapter {
    private Context context;
    private List<MessageSearchResult> list;
    /**
     * When false, getCount returns at most three: 7 results give 3 rows, or 7 with showAll.
     */
    private boolean showAll;
    private String keyword;

    public SearchMessageAdapter(Context context, List<MessageSearchResult> list, boolean showAll,String keyword){
        this.context = context;
        this.list = list;
        this.showAll = showAll;
        this.keyword = keyword;
    }

    @Override
    public int getCount() {
        if(list.size() > 3 && !showAll){
            return 3;
        }else {
            return list.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null){
            // A null view means no row can be reused, so one is inflated and its child views are
            // cached; otherwise the holder is read back from the tag.
            view = LayoutInflater.from(context).inflate(R.layout.list_item_message, null);
            holder = new ViewHolder();

            holder.messageNum = view.findViewById(R.id.text_dialog_last_message);
            holder.dialogName = view.findViewById(R.id.text_dialog_name);

            holder.avatarTextView = view.findViewById(R.id.default_dialog_avatar);
            holder.dialogImageView = view.findViewById(R.id.image_dialog_icon);
            holder.layoutDialogAvatar = view.findViewById(R.id.layout_dialog_avatar);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        MessageSearchResult messageResult = list.get(i);
        // Example: 4 matching messages show "4 条相关聊天记录"; otherwise the first message's own text is
        // shown.
        if(messageResult.getMessages().size() > 1){
            holder.messageNum.setText(messageResult.getMessages().size() + " 条相关聊天记录");
        }else {
            String body = ((QBChatMessage) messageResult.getMessages().get(0)).getBody();
            // The processed body is what gets matched, so highlight positions refer to the shown
            // text.
            body = ExpressionUtil.dealAtExpression(context, body, ((QBChatMessage) messageResult.getMessages().get(0)).getDialogId(), 0,holder.messageNum );
            holder.messageNum.setText(body);
            SpannableStringBuilder builder = new SpannableStringBuilder(holder.messageNum.getText().toString());
            if(!TextUtils.isEmpty(keyword)){
                if(body.toUpperCase().contains(keyword.toUpperCase())){
                    int index = body.toUpperCase().indexOf(keyword.toUpperCase());
                    // Each hit, found ignoring case, gets a blue span; searching resumes one past
                    // the last hit, so overlapping hits are all colored.
                    while(index != -1){
                        builder.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(R.color.color_blue_accent)),index,index + keyword.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        index = body.toUpperCase().indexOf(keyword.toUpperCase(),index + 1);
                    }
                    // Only a match replaces the plain text; count rows never get highlighting.
                    holder.messageNum.setText(builder);
                }
            }
        }

        holder.dialogName.setText(messageResult.getDialogName());


        if(messageResult.getType().equals(QBDialogType.GROUP)) {
            // For groups the text avatar is hidden up front and the group icon is set as
            // background, so both the empty and the loaded case show the image view.
            holder.dialogImageView.setBackgroundResource(R.drawable.ic_chat_group);
            holder.avatarTextView.setVisibility(View.GONE);
            holder.dialogImageView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(messageResult.getDialogAvatar() )) {
                // Clearing cancels a Glide load still pending for the recycled view, so it cannot
                // overwrite the group icon.
                Glide.with(context).clear(holder.dialogImageView);
                holder.dialogImageView.setImageResource(R.drawable.ic_chat_group);
            } else {
                // The group icon shows while loading and stays if loading fails.
                RequestOptions options = new RequestOptions();
                options.error(R.drawable.ic_chat_group);
                options.placeholder(R.drawable.ic_chat_group);
                Glide.with(context).load(messageResult.getDialogAvatar()).apply(options).into(holder.dialogImageView);
                holder.dialogImageView.setVisibility(View.VISIBLE);
                holder.avatarTextView.setVisibility(View.GONE);
            }
        }else {
            if (TextUtils.isEmpty(messageResult.getDialogAvatar())) {
                // Text avatar from the last two characters of the dialog name; a five-character
                // name keeps its fourth and fifth. The color comes from the hash of those
                // characters, and mutate() keeps the tint off other views sharing the drawable.
                String name = messageResult.getDialogName();
                if (name.length()>2)
                    name = name.substring(name.length()-2,name.length());

                int colorBackground = UiUtils.getCircleColor(name.hashCode());
                ((GradientDrawable)holder.avatarTextView.getBackground().mutate()).setColor(colorBackground);
                holder.avatarTextView.setVisibility(View.VISIBLE);
                holder.dialogImageView.setVisibility(View.GONE);
                holder.avatarTextView.setText(name);
            } else {
                Log.d("messageResult",messageResult.getDialogAvatar());
                // For non-group avatars, the one-to-one icon is both the placeholder and the error
                // image.
                RequestOptions options = new RequestOptions();
                options.error(R.drawable.icon_dialog_1v1);
                options.placeholder(R.drawable.icon_dialog_1v1);
                Glide.with(context).load(messageResult.getDialogAvatar()).apply(options).into(holder.dialogImageView);
                holder.dialogImageView.setVisibility(View.VISIBLE);
                holder.avatarTextView.setVisibility(View.GONE);
            }
        }


        return view;
    }


    /**
     * Caches child views per inflated row; messageNum holds either the count line or the single
     * message.
     */
    private class ViewHolder {
        TextView dialogName;
        TextView messageTime;
        TextView messageNum;

        TextView avatarTextView;
        ImageView dialogImageView;
        View layoutDialogAvatar;
    }
}
