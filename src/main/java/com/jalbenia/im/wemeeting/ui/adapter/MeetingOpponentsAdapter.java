/*
 * Fills a grid with meeting participants, each row showing the user's full name and the avatar
 * that Glide loads from the user's avatar value. The adapter reads the list it was given directly,
 * so the grid's count and items follow that list.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.wemeeting.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class MeetingOpponentsAdapter extends BaseAdapter {
    private Context context;
    private List<QBUser> list;
    /**
     * Created once from the context in the constructor and reused for every new row.
     */
    LayoutInflater layoutInflater;

    public MeetingOpponentsAdapter(Context context, List<QBUser> list) {
        this.context = context;
        this.list = list;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public QBUser getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        QBUser item = getItem(position);
        if (convertView == null) {
            // Inflating with the parent and false lets the grid item's layout parameters apply
            // without adding the view twice.
            convertView = layoutInflater.inflate(R.layout.grid_item_meeting_opponent, parent, false);
            holder = new ViewHolder();

            holder.tvName = convertView.findViewById(R.id.text_name);
            holder.imageAvatar = convertView.findViewById(R.id.image_avatar);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvName.setText(item.getFullName());
        // A new RequestOptions is built for each bind. It is not shared between rows.
        RequestOptions options = new RequestOptions();
        // The same icon serves as placeholder and error image, so a missing or failed avatar looks
        // like one still loading.
        options.error(R.drawable.icon_dialog_1v1);
        options.placeholder(R.drawable.icon_dialog_1v1);
        // Loading into the recycled ImageView replaces that view's earlier Glide request, so a
        // previous user's avatar does not arrive late.
        Glide.with(context).load(item.getAvatar()).apply(options).into(holder.imageAvatar);
        return convertView;
    }

    private class ViewHolder {
        TextView tvName;
        ImageView imageAvatar;
    }

}
