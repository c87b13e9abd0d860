/*
 * Renders phone-book contacts in two groups: those who can be added or are already linked, and
 * those not registered, each group opened by a header with its count. The constructor counts the
 * two groups once from the list it is given, and getView prints those counts in the header rows. A
 * header appears on the first row and on the first type -1 row that follows a row of another type,
 * so the list is expected to hold the non-registered contacts after the others. Each row's action
 * button is chosen by the contact's type, as in the lettered version.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBContact;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.ui.adapter.BaseListAdapter;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.contact.activity.SayHelloActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class LocalContactsAdapter2 extends BaseListAdapter<QBContact> {

    private List<QBContact> contacts;
    /**
     * Fixed counts from construction: numberNR holds type -1 contacts and numberAdd types 0 to 3;
     * changes to the list afterwards do not update them.
     */
    private int numberNR = 0;
    private int numberAdd = 0;

    public LocalContactsAdapter2(Context context, List<QBContact> contacts) {
        super(context, contacts);
        this.contacts = contacts;

        // A contact whose type is outside -1 to 3 is counted in neither group.
        for (QBContact contact : contacts) {
            if (contact.getType() == -1) {
                numberNR += 1;
            }else if(contact.getType()== 0 || contact.getType()== 1
                    || contact.getType()== 2 || contact.getType()== 3){
                numberAdd += 1;
            }

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final QBContact item = getItem(position);
        final ViewHolder holder;
        if (convertView == null) {
            // This layout reuses the first_letter view as the group header holding the count text.
            convertView = inflater.inflate(R.layout.local_contacts_list_item2, parent, false);
            holder = new ViewHolder();
            holder.tvNumber = (TextView) convertView.findViewById(R.id.first_letter);
            holder.layoutUserAvatar = convertView.findViewById(R.id.layout_user_avatar);
            holder.userImageView = (ImageView) convertView.findViewById(R.id.image_user);
            holder.avatarTextView = (TextView) convertView.findViewById(R.id.default_user_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.phoneNumber = (TextView) convertView.findViewById(R.id.tv_phone_number);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_isEucUser);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Type -1 is a contact who has not registered, so only the local name and phone are shown.
        if (item.getType() == -1) {//没注册成功用户
            Log.d("===000", "do this");
            holder.name.setText(item.getFullName());
            String userName = item.getFullName();
            if (userName.length() > 2) {
                userName = userName.substring(userName.length() - 2, userName.length());
            }
            int color = UiUtils.getCircleColor(userName.hashCode());
            ((GradientDrawable) holder.avatarTextView.getBackground().mutate()).setColor(color);
            holder.avatarTextView.setText(userName);
            holder.userImageView.setVisibility(View.GONE);
            holder.avatarTextView.setVisibility(View.VISIBLE);
            holder.phoneNumber.setText(item.getPhone());
        } else {
            // Without an avatar URL, the last two characters of the account name form a text
            // avatar whose circle color comes from their hashCode; mutate() keeps the color change
            // local to this row.
            if (TextUtils.isEmpty(item.getAvatar())) {
                String userName = item.getUserFullName();
                if (userName.length() > 2) {
                    userName = userName.substring(userName.length() - 2, userName.length());
                }
                int color = UiUtils.getCircleColor(userName.hashCode());
                ((GradientDrawable) holder.avatarTextView.getBackground().mutate()).setColor(color);
                holder.avatarTextView.setText(userName);
                Log.d("===001", "yes do this");

                holder.userImageView.setVisibility(View.GONE);
                holder.avatarTextView.setVisibility(View.VISIBLE);
            } else {
                RequestOptions options = new RequestOptions();
                options.error(R.drawable.icon_dialog_1v1);
                options.placeholder(R.drawable.icon_dialog_1v1);
                Glide.with(context).load(item.getAvatar())
                        .apply(options)
                        .into(holder.userImageView);
                holder.userImageView.setVisibility(View.VISIBLE);
                holder.avatarTextView.setVisibility(View.GONE);
            }

            // For registered contacts the account name takes the title line and the local
            // phone-book name takes the second line in place of the phone number.
            holder.name.setText(item.getUserFullName());
            holder.phoneNumber.setText(item.getFullName());
        }

        //1:已添加，-1:未注册成功，0:未添加, 2:待验证
        int index = 0;
        // Row 0 always carries a header: the unregistered count if its type is -1, otherwise the
        // count of types 0 to 3; e.g. with 4 addable contacts followed by 3 unregistered ones, row
        // 0 shows 4 and row 4 shows 3.
        if (position == 0) {
            index = item.getType();
            holder.tvNumber.setVisibility(View.VISIBLE);

            if (index != -1) {
                holder.tvNumber.setText(numberAdd +"个好友待添加");
            } else {
                holder.tvNumber.setText(numberNR+"个好友未加入微会议");
            }
        } else {
            // The header is hidden first because the row may be recycled, then shown only where a
            // type -1 row follows a row of another type.
            holder.tvNumber.setVisibility(View.GONE);
            index = item.getType();
            int lastIndex = getItem(position - 1).getType();
            if (index == -1 && lastIndex != -1) {
                holder.tvNumber.setText(numberNR+"个好友未加入微会议");
                holder.tvNumber.setVisibility(View.VISIBLE);
            }
        }

        int status = item.getType();
        // Each case sets text, color, background and listener so a recycled row never keeps the
        // previous contact's action.
        switch (status) {
            case 2://待验证
                holder.tvStatus.setText("等待验证");
                holder.tvStatus.setTextColor(Color.parseColor("#ffbc39"));
                holder.tvStatus.setBackgroundResource(0);
                holder.tvStatus.setOnClickListener(null);
                break;
            case 1: //已添加
                holder.tvStatus.setText("已添加");
                holder.tvStatus.setTextColor(Color.parseColor("#b2b2b2"));
                holder.tvStatus.setBackgroundResource(0);
                holder.tvStatus.setOnClickListener(null);
                break;
            case -1://未注册成功
                holder.tvStatus.setText("邀请");
                holder.tvStatus.setTextColor(Color.WHITE);
                holder.tvStatus.setBackgroundResource(R.drawable.btn_recorder_green_4dp);
                holder.tvStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //邀请
                        Uri uri = Uri.parse("smsto:"+ item.getPhone());
                        // Opens an SMS app addressed to the contact's phone with a prefilled
                        // invitation body.
                        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                        it.putExtra("sms_body", "一起加入微会议吧！下载链接：https://app.example/download");
                        context.startActivity(it);
                    }
                });
                break;
            case 0://未添加好友
            // Type 3 and any unknown type share the "add" button of type 0.
            case 3:
            default:
                holder.tvStatus.setText("添加");
                holder.tvStatus.setTextColor(Color.parseColor("#333333"));
                holder.tvStatus.setBackgroundResource(R.drawable.bg_recorder_grey_4dp);
                holder.tvStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QbUsersDbManager dbManager = QbUsersDbManager.getInstance(context);
                        QBUser user = dbManager.getUserById(item.getId());
                        // The memo is read from the local user database and is empty when no user
                        // with this id is stored.
                        String memo = (user != null) ? user.getMemo() :"";

                        SayHelloActivity.start(context, item.getId(), memo);
                    }
                });
                break;
        }
        return convertView;
    }

    /**
     * Caches the row's child views so recycled rows skip the lookups by id.
     */
    protected static class ViewHolder {
        TextView tvNumber;
        View layoutUserAvatar;
        ImageView userImageView;
        TextView avatarTextView;
        TextView name;
        TextView tvStatus;
        TextView phoneNumber;
    }

}
