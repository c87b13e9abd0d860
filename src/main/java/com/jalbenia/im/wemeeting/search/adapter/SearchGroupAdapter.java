/*
 * Feeds the group-dialog section of a search screen from a list of QBChatDialog, showing at most
 * three rows unless showAll is set. Each row shows the name from
 * QbDialogUtils.getDialogNameExceptSelf, with keyword matches colored blue. An optional second
 * line shows the dialog's search result text, highlighted the same way. The avatar is the dialog
 * photo or a default group icon. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.jalbenia.im.wemeeting.search.adapter;

import android.content.Context;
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

import com.jalbenia.im.core.utils.ResourceUtils;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class SearchGroupAdapter extends BaseAdapter {
    private Context context;
    private List<QBChatDialog> dialogs;
    /**
     * When false, getCount caps the list at three rows; getItem still indexes the full list.
     */
    private boolean showAll;
    private String keyword;

    public SearchGroupAdapter(Context mContext,List<QBChatDialog> dialog,boolean showAll,String keyword){
        this.context = mContext;
        this.dialogs = dialog;
        this.showAll = showAll;
        this.keyword = keyword;
    }

    @Override
    public int getCount() {
        // Example: 5 dialogs give 3 rows, or 5 with showAll; 2 dialogs give 2 either way.
        if(dialogs.size() > 3 && !showAll){
            return 3;
        }else
        return dialogs.size();
    }

    @Override
    public QBChatDialog getItem(int i) {
        return dialogs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        QBChatDialog qbChatDialog = getItem(i);
        Log.d("result---Dialogs",qbChatDialog.toString());
        ViewHolder holder;
        if(view == null ){
            // Passing the parent with false applies the row root's layout parameters without
            // attaching it; the ListView adds the row itself.
            view = LayoutInflater.from(context).inflate(R.layout.list_item_group, viewGroup, false);
            holder = new ViewHolder();


            holder.layoutGroupMember = view.findViewById(R.id.v_group_member);
            holder.groupMember = view.findViewById(R.id.text_dialog_last_message);
            holder.dialogName = view.findViewById(R.id.text_dialog_name);

            holder.avatarTextView = view.findViewById(R.id.default_dialog_avatar);
            holder.dialogImageView = view.findViewById(R.id.image_dialog_icon);
            holder.layoutDialogAvatar = view.findViewById(R.id.layout_dialog_avatar);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        String dialogName = QbDialogUtils.getDialogNameExceptSelf(qbChatDialog);
        holder.dialogName.setText(dialogName);

        // Black is set on every bind as the base color, so only the spans added below show blue.
        holder.dialogName.setTextColor(ResourceUtils.getColor(R.color.text_color_black));
        SpannableStringBuilder builder = new SpannableStringBuilder(holder.dialogName.getText().toString());
        if(!TextUtils.isEmpty(keyword)){
            if(dialogName.toUpperCase().contains(keyword.toUpperCase())){
                int index = dialogName.toUpperCase().indexOf(keyword.toUpperCase());
                // Matching ignores case and restarts one past each hit, so every occurrence,
                // overlapping ones included, gets a blue span.
                while(index != -1){
                    builder.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(R.color.color_blue_accent)),index,index + keyword.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = dialogName.toUpperCase().indexOf(keyword.toUpperCase(),index + 1);
                }
                holder.dialogName.setText(builder);
            }
        }

        // The second line shows only when there is both a keyword and a search result on the
        // dialog; otherwise it is hidden so a recycled row does not keep an old one.
        if(!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(qbChatDialog.getSearchResult())){
            holder.layoutGroupMember.setVisibility(View.VISIBLE);
            holder.groupMember.setText(qbChatDialog.getSearchResult());

            SpannableStringBuilder memberBuilder = new SpannableStringBuilder(holder.groupMember.getText().toString());
            // No contains check is made here: a missing keyword gives -1, the loop does not run,
            // and the text stays in a builder with no spans.
            int index = qbChatDialog.getSearchResult().toUpperCase().indexOf(keyword.toUpperCase());
            while(index != -1){
                memberBuilder.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(R.color.color_blue_accent)),index,index + keyword.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = qbChatDialog.getSearchResult().toUpperCase().indexOf(keyword.toUpperCase(),index + 1);
            }
            holder.groupMember.setText(memberBuilder);
        } else {
            holder.layoutGroupMember.setVisibility(View.GONE);
        }




        // The group icon is set as background first, so it shows behind the image in either
        // branch.
        holder.dialogImageView.setBackgroundResource(R.drawable.ic_chat_group);
        if (TextUtils.isEmpty(qbChatDialog.getPhoto())) {
            // Clearing cancels any pending Glide load into this recycled view before it falls back
            // to the group icon.
            Glide.with(context).clear(holder.dialogImageView);
            holder.dialogImageView.setBackgroundResource(R.drawable.ic_chat_group);
            holder.dialogImageView.setVisibility(View.VISIBLE);
            holder.avatarTextView.setVisibility(View.GONE);
        } else {
            // The group icon serves as placeholder during the load and as the image on failure;
            // the check uses getPhoto, while the load uses getSmallPhoto.
            RequestOptions options = new RequestOptions();
            options.error(R.drawable.ic_chat_group);
            options.placeholder(R.drawable.ic_chat_group);
            Glide.with(context).load(qbChatDialog.getSmallPhoto()).apply(options).into(holder.dialogImageView);
            holder.dialogImageView.setVisibility(View.VISIBLE);
            holder.avatarTextView.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Child views are looked up once per inflated row; layoutGroupMember wraps the second line so
     * the whole line can be hidden.
     */
    protected static class ViewHolder {
        TextView dialogName;
        TextView groupMember;

        TextView avatarTextView;
        ImageView dialogImageView;
        View layoutDialogAvatar;
        View layoutGroupMember;

    }
}
