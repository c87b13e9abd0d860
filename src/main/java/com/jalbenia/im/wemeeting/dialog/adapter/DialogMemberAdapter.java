/*
 * Shows the members of a chat dialog, one row each, with the name chosen by QbDialogUtils for that
 * dialog and either a remote avatar or a colored two-character text avatar. Tapping a row opens
 * UserInfoActivity for that member's id. The constructor's list is read directly by getCount,
 * getItem and getView.
 */
package com.jalbenia.im.wemeeting.dialog.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.ui_demo.activity.UserInfoActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class DialogMemberAdapter extends BaseAdapter {
    LayoutInflater layoutInflater;
    Context context;
    private QBChatDialog qbDialog;
    private List<QBUser> list;
    private OnRemoveClickListener removeClickListener;

    public DialogMemberAdapter(Context context, List<QBUser> list, QBChatDialog qbDialog) {
        this.context = context;
        this.list = list;
        this.qbDialog = qbDialog;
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
        // Row ids are just positions, so they do not stay attached to a member if the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final QBUser user = getItem(position);
        // A new row is inflated on every call and convertView is not used, so no state from an
        // earlier row carries over.
        View rowView = layoutInflater.inflate(R.layout.item_group_member, parent, false);
        ImageView imgAvatar = (ImageView) rowView.findViewById(R.id.img_avatar);
        TextView tvAvatar = (TextView) rowView.findViewById(R.id.tv_avatar);
        TextView tvName = (TextView) rowView.findViewById(R.id.text_name);
        // The display name depends on the dialog as well as the user, which is why the adapter
        // holds qbDialog.
        String name = QbDialogUtils.getUserName(qbDialog, user);
        tvName.setText(name);
        if (TextUtils.isEmpty(user.getAvatar())) {
            String userName = user.getFullName() == null ? "" : user.getFullName();
            // Keeps only the last two characters, e.g. "Bob Lee" becomes "ee"; shorter names are
            // used whole, and a null name becomes empty text.
            if (!TextUtils.isEmpty(userName) && userName.length() > 2) {
                userName = userName.substring(userName.length() - 2, userName.length());
            }
            int colorFromResource = UiUtils.getCircleColor(userName.hashCode());
            int color = colorFromResource;

            GradientDrawable shapeDrawable = (GradientDrawable) tvAvatar.getBackground().mutate();
            shapeDrawable.setColor(color);

            tvAvatar.setText(userName);
            imgAvatar.setVisibility(View.GONE);
            tvAvatar.setVisibility(View.VISIBLE);
        } else {
            // The same drawable is shown while the avatar loads and when loading fails.
            RequestOptions options = new RequestOptions();
            options.error(R.drawable.icon_dialog_1v1);
            options.placeholder(R.drawable.icon_dialog_1v1);
            Glide.with(context)
                    .load(user.getAvatar()).apply(options)
                    .into(imgAvatar);
            imgAvatar.setVisibility(View.VISIBLE);
            tvAvatar.setVisibility(View.GONE);
        }
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile by the id of the user captured for this row.
                UserInfoActivity.start(context, user.getId());
            }
        });
        return rowView;
    }

    public void setOnRemoveClickListener(OnRemoveClickListener removeClickListener) {
        // Stores the callback for the remove action.
        this.removeClickListener = removeClickListener;
    }

    public interface OnRemoveClickListener {
        void onRemoveClick();
    }
}
