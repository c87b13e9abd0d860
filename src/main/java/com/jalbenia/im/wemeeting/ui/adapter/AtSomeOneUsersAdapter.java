/*
 * Renders a list of users as rows and answers alphabetical section queries over the same users.
 * getView fills each row: an image avatar loaded with Glide, or a coloured text badge made from
 * the end of the full name. It then sets a display name and marks the row of the user stored in
 * shared preferences. getSectionForPosition and getPositionForSection both derive a row's initial
 * the same way. They take the first non-empty of memo, nickname and full-name pinyin, convert memo
 * and nickname to pinyin, and give its uppercase first letter if it is A–Z and '#' otherwise. This
 * lets an index jump to the first row of a letter.
 */
package com.jalbenia.im.wemeeting.ui.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.ui.adapter.BaseListAdapter;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.core.utils.PinyinUtils;
import com.bumptech.glide.Glide;

import java.util.List;

public class AtSomeOneUsersAdapter extends BaseListAdapter<QBUser> {
    /**
     * List given to the constructor, kept so the section methods can index it directly; positions
     * passed to them are read against this list.
     */
    private List<QBUser> users;

    public AtSomeOneUsersAdapter(Context context, List<QBUser> users) {
        super(context, users);
        this.users = users;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QBUser user = getItem(position);
        ViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view; the holder is stored as the
        // view's tag so reuse skips the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_user, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.firstLetter = convertView.findViewById(R.id.first_letter);
            viewHolder.layoutUserAvatar = convertView.findViewById(R.id.layout_user_avatar);
            viewHolder.userImageView = convertView.findViewById(R.id.image_user);
            viewHolder.avatarTextView = convertView.findViewById(R.id.default_user_avatar);
            viewHolder.loginTextView = convertView.findViewById(R.id.text_user_login);
            viewHolder.userCheckBox = convertView.findViewById(R.id.checkbox_user);
            viewHolder.tvIdentity = convertView.findViewById(R.id.tv_identity);
            viewHolder.line = convertView.findViewById(R.id.line);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Reset on every bind because a recycled row may still show the identity label of the user
        // it last displayed; the checkbox is always hidden here.
        viewHolder.tvIdentity.setVisibility(View.GONE);
        viewHolder.userCheckBox.setVisibility(View.GONE);

        // set avatar
        if (TextUtils.isEmpty(user.getAvatar()) && !TextUtils.isEmpty(user.getFullName())){
            // Text badge is used only when there is no avatar URL but there is a full name; longer
            // names keep their last two characters, e.g. "ABCD" becomes "CD", and the colour comes
            // from that text's hash, so equal text always gets the same colour.
            String nameTmp = user.getFullName();
            if (nameTmp.length() > 2){
                nameTmp = nameTmp.substring(nameTmp.length() - 2, nameTmp.length());
            }
            int color = UiUtils.getCircleColor(nameTmp.hashCode());
            // mutate() gives this row its own drawable state, so setting the colour does not
            // change other views sharing the same background.
            GradientDrawable drawable = (GradientDrawable) viewHolder.avatarTextView.getBackground().mutate();
            drawable.setColor(color);
            viewHolder.avatarTextView.setText(nameTmp);
            viewHolder.userImageView.setVisibility(View.GONE);
            viewHolder.avatarTextView.setVisibility(View.VISIBLE);
        }else {
            // This branch also runs when both avatar and full name are empty, so Glide then
            // receives the empty avatar value.
            Glide.with(context).load(user.getAvatar()).into(viewHolder.userImageView);
            viewHolder.userImageView.setVisibility(View.VISIBLE);
            viewHolder.avatarTextView.setVisibility(View.GONE);
        }
        // Display name priority is memo, then nickname, then full name.
        if (!TextUtils.isEmpty(user.getMemo())) {
            viewHolder.loginTextView.setText(user.getMemo());
        } else if (!TextUtils.isEmpty(user.getNickName())) {
            viewHolder.loginTextView.setText(user.getNickName());
        } else {
            viewHolder.loginTextView.setText(user.getFullName());
        }

        // Letter headers are always hidden and the divider always shown in this adapter.
        viewHolder.firstLetter.setVisibility(View.GONE);

        // Only the row whose id matches the stored user shows the identity label; the reset above
        // hides it on all others.
        if(isUserMe(user)){
            viewHolder.tvIdentity.setVisibility(View.VISIBLE);
            viewHolder.tvIdentity.setText("我");
        }

        viewHolder.line.setVisibility(View.VISIBLE);

        return convertView;
    }

    /**
     * False when no user is stored; otherwise ids are compared with equals on the stored user's
     * id, so that id must be non-null.
     */
    protected boolean isUserMe(QBUser user){
        QBUser qbUser = SharedPreferencesUtil.getQbUser();
        return qbUser != null && qbUser.getId().equals(user.getId());
    }

    protected static class ViewHolder {
        TextView avatarTextView;
        View layoutUserAvatar;
        ImageView userImageView;
        TextView loginTextView;
        TextView firstLetter;
        CheckBox userCheckBox;
        TextView tvIdentity;
        View line;
    }

    /**
     * 根据ListView的当前位置获取分类的首字母的char ascii值
     */
    public int getSectionForPosition(int position) {
        // A non-empty memo decides the result even when its initial is not A–Z; nickname and
        // pinyin are then not consulted. For example, a memo with pinyin "zhang" returns 'Z' (90),
        // and one starting with a digit returns '#'.
        if (!TextUtils.isEmpty(users.get(position).getMemo())) {
            if ((PinyinUtils.getPingYin(users.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0) >= 'A' &&
                    PinyinUtils.getPingYin(users.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0) <= 'Z')) {
                return PinyinUtils.getPingYin(users.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0);
            }else{
                return '#';
            }
        }else if(!TextUtils.isEmpty(users.get(position).getNickName())) {
            if ((PinyinUtils.getPingYin(users.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0) >= 'A' &&
                    PinyinUtils.getPingYin(users.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0) <= 'Z')) {
                return PinyinUtils.getPingYin(users.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0);
            }else{
                return '#';
            }
        }else if(!TextUtils.isEmpty(users.get(position).getFullNamePinyin())){
            if ((users.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) >= 'A' &&
                    users.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) <= 'Z' )) {
                return users.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0);
            }else{
                return '#';
            }
        }else{
            return '#';
        }
    }

    /**
     * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
     */
    public int getPositionForSection(int section) {
        // Linear scan returning the first matching row. Null entries are skipped, and a row whose
        // chosen initial falls outside A–Z matches a '#' section at once.
        for (int i = 0; i < getCount(); i++) {
            // This stays empty for a null user or one with no memo, nickname or pinyin; such a
            // non-null row matches only '#'.
            String sortStr = "";
            if (users.get(i) != null && !TextUtils.isEmpty(users.get(i).getMemo())) {
                if ((PinyinUtils.getPingYin(users.get(i).getMemo()).substring(0, 1).toUpperCase().charAt(0) < 'A' ||
                        PinyinUtils.getPingYin(users.get(i).getMemo()).substring(0, 1).toUpperCase().charAt(0) > 'Z') && section == '#') {
                    return i;
                }
                // Taken before uppercasing; the comparison below uppercases it, so section 'Z'
                // matches "z".
                sortStr = PinyinUtils.getPingYin(users.get(i).getMemo()).substring(0, 1);

            }else if(users.get(i) != null && !TextUtils.isEmpty(users.get(i).getNickName())){
                if ((PinyinUtils.getPingYin(users.get(i).getNickName()).substring(0, 1).toUpperCase().charAt(0) < 'A' ||
                        PinyinUtils.getPingYin(users.get(i).getNickName()).substring(0, 1).toUpperCase().charAt(0) > 'Z') && section == '#') {
                    return i;
                }
                sortStr = PinyinUtils.getPingYin(users.get(i).getNickName()).substring(0, 1);
            }else if(users.get(i) != null && !TextUtils.isEmpty(users.get(i).getFullNamePinyin())){
                if ((users.get(i).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) < 'A' ||
                        users.get(i).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) > 'Z') && section == '#') {
                    return i;
                }
                sortStr = users.get(i).getFullNamePinyin().substring(0, 1);
            }else if(users.get(i) != null && section == '#'){
                return i;
            }
            Log.d("firstLetter",sortStr);
            if (!TextUtils.isEmpty(sortStr)) {
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
        }
        // -1 when no row carries the requested section.
        return -1;
    }

}
