/*
 * Renders contacts from the phone book as list rows grouped under first-letter headers, each
 * showing an avatar, a name, a phone number and an action that depends on the contact's type.
 * getView binds each row through a recycled ViewHolder and calls getSectionForPosition and
 * getPositionForSection to decide whether the row opens a section and whether its divider is
 * drawn. A section is the char code of the upper-cased first pinyin letter (65–90 for A–Z), or 35
 * for the "#" bucket. The list is shared with the base adapter, so getItem and the section lookups
 * read the same positions.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

public class LocalContactsAdapter extends BaseListAdapter<QBContact> {

    /**
     * Same list handed to the base adapter; the section helpers index it directly, so it must stay
     * in step with getItem.
     */
    private List<QBContact> contacts;

    public LocalContactsAdapter(Context context, List<QBContact> contacts) {
        super(context, contacts);
        this.contacts = contacts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final QBContact item = getItem(position);
        final ViewHolder holder;
        // Rows are inflated once and their child views cached in the tag; recycled rows reuse that
        // holder, so every field below must be set on each call or stale values from an earlier
        // contact remain.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.local_contacts_list_item, parent, false);
            holder = new ViewHolder();
            holder.firstLetter = (TextView) convertView.findViewById(R.id.first_letter);
            holder.layoutUserAvatar = convertView.findViewById(R.id.layout_user_avatar);
            holder.userImageView = (ImageView) convertView.findViewById(R.id.image_user);
            holder.avatarTextView = (TextView) convertView.findViewById(R.id.default_user_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.phoneNumber = (TextView) convertView.findViewById(R.id.tv_phone_number);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_isEucUser);
            holder.line = convertView.findViewById(R.id.line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A header letter shows only on the first row of a section; if the list is not grouped by
        // section, later rows of a repeated letter get no header.
        int index = getSectionForPosition(position);
        if (position == getPositionForSection(index)) {
            holder.firstLetter.setVisibility(View.VISIBLE);
            // Code 35 is the bucket for names with no pinyin or a non-letter first character,
            // shown as "#".
            if( index == 35){
                holder.firstLetter.setText("#");
            }else {
                if(!TextUtils.isEmpty(item.getFullNamePinyin())){
                    holder.firstLetter.setText(item.getFullNamePinyin().substring(0, 1).toUpperCase());
                }
            }
        } else {
            holder.firstLetter.setVisibility(View.GONE);
        }

        // Type -1 is a contact who has not registered, so only the local name and phone are shown.
        if (item.getType() == -1) {//没注册成功用户
            Log.d("===000", "do this");
            holder.name.setText(item.getFullName());
            String userName = item.getFullName();
            // The text avatar keeps the last two characters, e.g. a three-character name yields
            // characters 1–2; names of one or two characters are used whole.
            if (userName.length() > 2) {
                userName = userName.substring(userName.length() - 2, userName.length());
            }
            // The hashCode of the avatar text picks the circle color; mutate() gives this row its
            // own drawable state, so setting the color does not tint other views sharing the same
            // background.
            int color = UiUtils.getCircleColor(userName.hashCode());
            ((GradientDrawable) holder.avatarTextView.getBackground().mutate()).setColor(color);
            holder.avatarTextView.setText(userName);
            holder.userImageView.setVisibility(View.GONE);
            holder.avatarTextView.setVisibility(View.VISIBLE);
            holder.phoneNumber.setText(item.getPhone());
        } else {
            // Registered contacts without an avatar URL fall back to the two-character text avatar
            // built from the account name.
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
                // The same icon is used while loading and when the load fails.
                RequestOptions options = new RequestOptions();
                options.error(R.drawable.icon_dialog_1v1);
                options.placeholder(R.drawable.icon_dialog_1v1);
                Glide.with(context).load(item.getAvatar())
                        .apply(options)
                        .into(holder.userImageView);
                holder.userImageView.setVisibility(View.VISIBLE);
                holder.avatarTextView.setVisibility(View.GONE);
            }

            // Registered rows show the local name followed by the account name in parentheses.
            holder.name.setText(item.getFullName() + "(" + item.getUserFullName() + ")");
            holder.phoneNumber.setText(item.getPhone());
        }

        int status = item.getType();
        // Each case sets text, color, background and listener, including clearing them, because a
        // recycled row may still carry the previous contact's button.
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
            // Type 0 and any unknown type show an "add" button that opens the greeting screen.
            default:
                holder.tvStatus.setText("添加");
                holder.tvStatus.setTextColor(Color.parseColor("#333333"));
                holder.tvStatus.setBackgroundResource(R.drawable.bg_recorder_grey_4dp);
                holder.tvStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QbUsersDbManager dbManager = QbUsersDbManager.getInstance(context);
                        QBUser user = dbManager.getUserById(item.getId());
                        // The memo comes from the local user database and is empty when no user
                        // with this id is stored.
                        String memo = (user != null) ? user.getMemo() :"";

                        SayHelloActivity.start(context, item.getId(), memo);
                    }
                });
                break;
        }
        // The divider is shown by default and hidden before the start of a new section and on the
        // last row, so no line sits above a header.
        holder.line.setVisibility(View.VISIBLE);
        if (position < contacts.size() - 1) {
            int nextSection = getSectionForPosition(position + 1);
            if (position + 1 == getPositionForSection(nextSection)) {
                holder.line.setVisibility(View.GONE);
            }
        } else {
            holder.line.setVisibility(View.GONE);
        }
        return convertView;
    }

    protected static class ViewHolder {
        TextView firstLetter;
        View layoutUserAvatar;
        ImageView userImageView;
        TextView avatarTextView;
        TextView name;
        TextView tvStatus;
        TextView phoneNumber;
        View line;
    }

    /**
     * Returns the upper-cased first pinyin character as an int when it is A–Z, otherwise 35; e.g.
     * pinyin "zhang" gives 'Z' = 90, "3abc" or empty gives 35.
     */
    public int getSectionForPosition(int position) {
        if(TextUtils.isEmpty(contacts.get(position).getFullNamePinyin()))
            return 35;
        if(contacts.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) >= 65
                && contacts.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) <= 90 ){
            return contacts.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0);
        }else {
            return 35;
        }
    }

    /**
     * Linear scan returning the first index whose section equals the given one, or -1 if none;
     * e.g. for contacts with pinyin "li", "liu", "wang", section 76 ('L') returns 0 and section 87
     * ('W') returns 2.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            // contacts without pinyin belong to the "#" section
            if (TextUtils.isEmpty(contacts.get(i).getFullNamePinyin())) {
                if (section == 35) {
                    return i;
                }
                continue;
            }
            // A non-empty pinyin whose first character is not A–Z also belongs to the "#" bucket.
            if((contacts.get(i).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) >= 65
                    && contacts.get(i).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) <= 90 )
                    == false && section == 35 ){
                return i;
            }
            String sortStr = contacts.get(i).getFullNamePinyin().substring(0, 1);
            if (!TextUtils.isEmpty(sortStr) && sortStr.toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

}
