/*
 * Feeds the contacts section of a search screen from a list of QBUser, showing at most three rows
 * unless showAll is set. Each row's label is the user's memo, or the full name when the memo is
 * empty, with every case-insensitive keyword hit colored blue. The avatar is the user's small
 * avatar image. When no avatar is set, a text avatar of the last two characters of the full name
 * is shown instead. Rows are recycled through a ViewHolder kept in the view tag.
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

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.ResourceUtils;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.wemeeting.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class SearchUserAdapter extends BaseAdapter {
    private Context context;
    private List<QBUser> qbUsers;
    /**
     * When false, getCount caps at three: 10 users give 3 rows, or 10 with showAll.
     */
    private boolean showAll;
    private String keyword;

    public SearchUserAdapter(Context mContext,List<QBUser> users,boolean showAll,String keyword) {
        this.context = mContext;
        this.qbUsers = users;
        this.showAll = showAll;
        this.keyword = keyword;
    }

    @Override
    public int getCount() {
        if(qbUsers.size() > 3 && !showAll){
            return 3;
        }else {
            return qbUsers.size();
        }
    }

    @Override
    public QBUser getItem(int i) {
        return qbUsers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final QBUser user = getItem(i);
        ViewHolder holder;
        if(view == null){
            // Passing the parent with false applies the row root's layout parameters without
            // attaching it; the ListView adds the row itself.
            view = LayoutInflater.from(context).inflate(R.layout.list_item_search_user,viewGroup,false);
            holder = new ViewHolder();
            holder.firstLetter = view.findViewById(R.id.first_letter);
            holder.layoutUserAvatar = view.findViewById(R.id.layout_user_avatar);
            holder.userImageView = view.findViewById(R.id.image_user);
            holder.avatarTextView = view.findViewById(R.id.default_user_avatar);
            holder.loginTextView = view.findViewById(R.id.text_user_login);

            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();

        }

        // The memo wins over the full name, and the keyword is matched only against whichever one
        // is shown, so a match in the hidden one gets no highlight.
        if(!TextUtils.isEmpty(user.getMemo())){
            holder.loginTextView.setText(user.getMemo());

            // Black is set on every bind as the base color; only the spans show blue.
            holder.loginTextView.setTextColor(ResourceUtils.getColor(R.color.text_color_black));
            SpannableStringBuilder builder = new SpannableStringBuilder(holder.loginTextView.getText().toString());
            if(!TextUtils.isEmpty(keyword)){
                if(user.getMemo().toUpperCase().contains(keyword.toUpperCase())){
                    int index = user.getMemo().toUpperCase().indexOf(keyword.toUpperCase());
                    // Search resumes one past each hit, so overlapping occurrences are all
                    // colored: "ana" in "banana" gets spans at 1 and 3.
                    while(index != -1){
                        builder.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(R.color.color_blue_accent)),index,index + keyword.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        index = user.getMemo().toUpperCase().indexOf(keyword.toUpperCase(),index + 1);
                    }
                    // The builder replaces the plain text only on a match; otherwise the plain
                    // memo stays.
                    holder.loginTextView.setText(builder);
                }
            }
        } else {
            // Without a memo, the full name is both shown and matched against the keyword.
            holder.loginTextView.setText(user.getFullName());

            holder.loginTextView.setTextColor(ResourceUtils.getColor(R.color.text_color_black));
            SpannableStringBuilder builder = new SpannableStringBuilder(holder.loginTextView.getText().toString());
            if(!TextUtils.isEmpty(keyword)){
                if(user.getFullName().toUpperCase().contains(keyword.toUpperCase())){
                    int index = user.getFullName().toUpperCase().indexOf(keyword.toUpperCase());
                    Log.d("找到了",String.valueOf(index));
                    while(index != -1){
                        builder.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(R.color.color_blue_accent)),index,index + keyword.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        index = user.getFullName().toUpperCase().indexOf(keyword.toUpperCase(),index + 1);
                    }
                    holder.loginTextView.setText(builder);
                }
            }
        }


        // The one-to-one icon is set as background before either branch, so it sits behind
        // whatever image is loaded.
        holder.userImageView.setBackgroundResource(R.drawable.icon_dialog_1v1);
        if (TextUtils.isEmpty(user.getAvatar())) {
            // Text avatar: a full name "abcde" gives "de", and names of two characters or fewer
            // are shown whole. The color comes from the hash of those characters, and mutate()
            // keeps the tint from reaching other views sharing the drawable.
            String name = user.getFullName();
            if (name.length() > 2)
                name = name.substring(name.length() - 2, name.length());

            int colorBackground = UiUtils.getCircleColor(name.hashCode());
            ((GradientDrawable)holder.avatarTextView.getBackground().mutate()).setColor(colorBackground);
            holder.avatarTextView.setText(name);
            // Both visibilities are set because a recycled row may still show the other kind of
            // avatar.
            holder.userImageView.setVisibility(View.GONE);
            holder.avatarTextView.setVisibility(View.VISIBLE);
        } else {
            // Emptiness is checked on getAvatar, while getSmallAvatar is what gets loaded; the
            // one-to-one icon covers both loading and failure.
            RequestOptions options = new RequestOptions();
            options.error(R.drawable.icon_dialog_1v1);
            options.placeholder(R.drawable.icon_dialog_1v1);
            Glide.with(context).load(user.getSmallAvatar()).apply(options).into(holder.userImageView);
            holder.userImageView.setVisibility(View.VISIBLE);
            holder.avatarTextView.setVisibility(View.GONE);
        }

        return view;
    }
    /**
     * Child views are looked up once per inflated row and read back from the tag on reuse.
     */
    protected static class ViewHolder {
        TextView firstLetter;
        View layoutUserAvatar;


        TextView avatarTextView;
        ImageView userImageView;
        TextView loginTextView;

    }
}
