/*
 * Binds users to rows that show an avatar and the full name, with a button that opens
 * SayHelloActivity for that user. The avatar is either a two-character text badge on a colored
 * circle or an image loaded with Glide. Each bind sets the visibility of both avatar views because
 * rows are recycled through a ViewHolder held in the view tag. The button reads the user's memo
 * from the local user database at tap time and passes it on.
 */
package com.jalbenia.im.wemeeting.contact.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.contact.activity.SayHelloActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.RoundAngleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class InvitersAdapter extends BaseAdapter {

    Context context;
    /**
     * The caller's list is held by reference. Positions passed to getView index straight into it.
     */
    List<QBUser> allList;

    public InvitersAdapter(Context context, List<QBUser> allList) {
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
        // The id equals the position, so it is not tied to a particular user.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_inviters, null);
            viewHolder = new ViewHolder();
            viewHolder.imgAvatar = (RoundAngleImageView) convertView.findViewById(R.id.img_avatar);
            viewHolder.tvAvatar = (TextView) convertView.findViewById(R.id.tv_avatar);
            viewHolder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
            viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A null or empty list skips all binding, and the inflated or recycled row is returned as
        // it is.
        if (allList != null && allList.size() > 0) {
            // With no avatar URL, the badge shows the last two characters of the full name, so
            // "Maria" becomes "ia". Its color is derived from the hash of that text.
            if (TextUtils.isEmpty(allList.get(position).getAvatar())) {
                String name = allList.get(position).getFullName();
                if (name.length() > 2)
                    name = name.substring(name.length() - 2, name.length());
                int color = UiUtils.getCircleColor(name.hashCode());

                // mutate() stops the color change from spreading to other rows that share the
                // background resource.
                GradientDrawable drawable = (GradientDrawable) viewHolder.tvAvatar.getBackground().mutate();
                drawable.setColor(color);
                viewHolder.tvAvatar.setText(name);

                viewHolder.imgAvatar.setVisibility(View.GONE);
                viewHolder.tvAvatar.setVisibility(View.VISIBLE);
            } else {
                // The placeholder shows while the image loads and the error drawable shows if
                // loading fails. Both use the same icon.
                RequestOptions options = new RequestOptions();
                options.error(R.drawable.icon_dialog_1v1);
                options.placeholder(R.drawable.icon_dialog_1v1);
                Glide.with(context)
                        .load(allList.get(position).getAvatar())
                        .apply(options)
                        .into(viewHolder.imgAvatar);

                viewHolder.imgAvatar.setVisibility(View.VISIBLE);
                viewHolder.tvAvatar.setVisibility(View.GONE);
            }
            viewHolder.tv1.setText(allList.get(position).getFullName());

            // The listener is reassigned on each bind so that a tap uses this row's position. The
            // memo comes from the stored copy of the user, not from the list item. If no stored
            // copy exists, an empty string is passed.
            viewHolder.tvStatus.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    QbUsersDbManager db = QbUsersDbManager.getInstance(context);
                    QBUser user = db.getUserById(allList.get(position).getId());
                    String memo = "";
                    if (user != null) {
                        memo = user.getMemo();
                    }
                    SayHelloActivity.start(context, allList.get(position).getId(), memo);

                }
            });
        }
        return convertView;
    }

    private class ViewHolder {
        RoundAngleImageView imgAvatar;
        TextView tvAvatar;
        TextView tv1;
        TextView tvStatus;
    }

}
