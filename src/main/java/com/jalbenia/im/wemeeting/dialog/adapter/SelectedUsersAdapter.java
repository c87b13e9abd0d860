/*
 * Lists the users chosen so far, each showing an avatar, a full name, a call icon when isIms is
 * true, and a marker when the id starts with "phone:". Tapping a row's delete icon removes that
 * user from this adapter's list and from SelectedUsersHolder. It then redraws the list and calls
 * setTitle on the host, so the context must be a SelectedUsersActivity.
 */
package com.jalbenia.im.wemeeting.dialog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.ui.adapter.BaseListAdapter;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.dialog.activity.SelectedUsersActivity;
import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;
import com.bumptech.glide.Glide;

import java.util.List;

public class SelectedUsersAdapter extends BaseListAdapter<QBUser> {
    Context context;
    /**
     * The list passed to the constructor; the delete handler removes users through this reference.
     */
    List<QBUser> qbUsers;

    public SelectedUsersAdapter(Context context, List<QBUser> selectedUsers) {
        super(context, selectedUsers);
        this.context = context;
        qbUsers = selectedUsers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final QBUser item = getItem(position);
        SelectedUsersAdapter.ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_selected_user, parent, false);
            holder = new SelectedUsersAdapter.ViewHolder();
            holder.userImageView = (ImageView) convertView.findViewById(R.id.image_user);
            holder.imageDelete = (ImageView) convertView.findViewById(R.id.image_delete);
            holder.imageIms = (ImageView) convertView.findViewById(R.id.image_ims_calling);
            holder.loginTextView = (TextView) convertView.findViewById(R.id.text_user_name);
            holder.textUnregister = (TextView) convertView.findViewById(R.id.text_unregister);
            convertView.setTag(holder);
        } else {
            holder = (SelectedUsersAdapter.ViewHolder) convertView.getTag();
        }

        holder.loginTextView.setText(item.getFullName());

        // The background icon shows behind or instead of the avatar until Glide fills the view.
        holder.userImageView.setBackgroundResource(R.drawable.icon_dialog_1v1);
        Glide.with(context).load(item.getAvatar()).into(holder.userImageView);

        // This is set on every bind, because recycled rows keep their previous visibility.
        holder.imageIms.setVisibility(item.isIms() ? View.VISIBLE : View.GONE);
        if (item.getId().startsWith("phone:")) { // 手机用户标志
            holder.textUnregister.setVisibility(View.VISIBLE);
        } else {
            holder.textUnregister.setVisibility(View.GONE);
        }

        // The steps run in this order: local removal, holder removal (which fires its listener),
        // redraw, then title refresh in the activity.
        holder.imageDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qbUsers.remove(item);
                SelectedUsersHolder.getInstance().removeUser(item);
                notifyDataSetChanged();
                ((SelectedUsersActivity) context).setTitle();
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView loginTextView, textUnregister;
        ImageView userImageView, imageDelete, imageIms;
    }
}
