/*
 * Backs a grid of QBUser entries, each shown with its full name, an avatar loaded through Glide,
 * and a checkbox that is ticked when the user is no longer waiting. Row views are reused through a
 * ViewHolder kept in each view's tag. The adapter keeps the caller's list by reference, so callers
 * must call notifyDataSetChanged after changing it.
 */
package com.jalbenia.im.wemeeting.ui_demo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.wemeeting.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class OuttimeOpponentsAdapter extends BaseAdapter {
    LayoutInflater layoutInflater;

    private Context context;
    /**
     * Held by reference and never copied, so edits by the caller show up on the next redraw.
     */
    private List<QBUser> list;

    public OuttimeOpponentsAdapter(Context context, List<QBUser> objects) {
        this.context = context;
        this.list = objects;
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
        // The position doubles as the id, so ids are not stable when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final QBUser user = getItem(position);
        // Only a new view pays for the inflate and the findViewById lookups; a recycled view gets
        // its holder back from the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.grid_item_outtime_user, parent, false);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.text_name);
            holder.imageAvatar = (ImageView) convertView.findViewById(R.id.image_avatar);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvName.setText(user.getFullName());

        //设置显示图片的配置
        RequestOptions options = new RequestOptions();
        // The same icon is used while the avatar loads and when it fails, for example when the URL
        // is null or unreachable.
        options.error(R.drawable.icon_dialog_1v1);
        options.placeholder(R.drawable.icon_dialog_1v1);

        Glide.with(context).load(user.getAvatar()).apply(options).into(holder.imageAvatar);

        // The checkbox is set on every bind, so a recycled row does not keep the state of the user
        // it showed before.
        holder.checkBox.setChecked(!user.isWaiting());

        return convertView;
    }

    private class ViewHolder {
        TextView tvName;
        ImageView imageAvatar;
        CheckBox checkBox;
    }
}
