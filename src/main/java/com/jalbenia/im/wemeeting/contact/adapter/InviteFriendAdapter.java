/*
 * Binds contacts to rows that show an avatar, the full name and the phone number, plus a button
 * that opens the SMS composer with a fixed invitation text addressed to that number. getView
 * reuses recycled rows through a ViewHolder kept in the view's tag, so each bind resets the avatar
 * views and the click listener for the current position.
 */
package com.jalbenia.im.wemeeting.contact.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBContact;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui_demo.widget.RoundAngleImageView;
import com.bumptech.glide.Glide;

import java.util.List;

public class InviteFriendAdapter extends BaseAdapter {

    Context context;
    /**
     * The caller's list itself is kept, not a copy. getCount, getItem and getView index into it
     * directly, so it must be non-null.
     */
    List<QBContact> allList;

    public InviteFriendAdapter(Context context, List<QBContact> allList) {
        super();
        this.context = context;
        this.allList = allList;
    }

    @Override
    public int getCount() {
        return allList.size();
    }

    @Override
    public Object getItem(int position) {
        return allList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id shifts when items are inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Child views are inflated and looked up only for a new row. A recycled row already
        // carries its ViewHolder in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_invite_friend, null);
            viewHolder = new ViewHolder();
            viewHolder.imgAvatar = (RoundAngleImageView) convertView.findViewById(R.id.img_avatar);
            viewHolder.tvAvatar = (TextView) convertView.findViewById(R.id.tv_avatar);
            viewHolder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
            viewHolder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
            viewHolder.tvStatus0 = (TextView) convertView.findViewById(R.id.tv_status0);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // With no avatar URL, a text badge shows the last two characters of the full name, so
        // "Alice" becomes "ce". Names of two characters or fewer are shown whole. The badge color
        // comes from UiUtils.getCircleColor applied to the hash of that text.
        if (TextUtils.isEmpty(allList.get(position).getAvatar())) {
            String name = allList.get(position).getFullName();
            if (name.length() > 2)
                name = name.substring(name.length() - 2, name.length());
            int color = UiUtils.getCircleColor(name.hashCode());

            // mutate() gives this row's background its own drawable state, so setting its color
            // does not recolor other rows inflated from the same resource.
            GradientDrawable drawable = (GradientDrawable) viewHolder.tvAvatar.getBackground().mutate();
            drawable.setColor(color);
            viewHolder.tvAvatar.setText(name);

            // Both visibilities are set in each branch because a recycled row may still be showing
            // the other avatar form.
            viewHolder.imgAvatar.setVisibility(View.GONE);
            viewHolder.tvAvatar.setVisibility(View.VISIBLE);
        } else {
            Glide.with(context)
                    .load(allList.get(position).getAvatar())
                    .into(viewHolder.imgAvatar);

            viewHolder.imgAvatar.setVisibility(View.VISIBLE);
            viewHolder.tvAvatar.setVisibility(View.GONE);
        }
        viewHolder.tv1.setText(allList.get(position).getFullName());
        viewHolder.tv2.setText(allList.get(position).getPhone());

        // The listener is replaced on every bind so that it captures this row's position. A tap
        // builds an smsto: URI from the phone number and passes the message through the sms_body
        // extra.
        viewHolder.tvStatus0.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                Uri uri = Uri.parse("smsto:" + allList.get(position).getPhone());
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra("sms_body", "一起加入微会议吧！下载链接：https://app-download.example/invite");
                context.startActivity(intent);

            }
        });
        return convertView;
    }

    private class ViewHolder {
        RoundAngleImageView imgAvatar;
        TextView tvAvatar;
        TextView tv1, tv2;
        TextView tvStatus0;
    }

}
