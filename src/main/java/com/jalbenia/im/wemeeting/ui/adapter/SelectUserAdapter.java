/*
 * Binds QBUser rows to a contact list in which each row can be checked and rows are grouped under
 * letter headers. getView asks getSectionForPosition for a row's letter code and
 * getPositionForSection for the first row carrying that code. It uses those two answers to show
 * the header and hide the divider at group boundaries. Selection state lives in the base class: a
 * row tap toggles it there and reports the new count through OnUserCheck. A letter's header
 * appears once only when the rows sharing it are adjacent, because getPositionForSection returns
 * the first match scanning from the top.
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
import com.jalbenia.im.core.ui.adapter.BaseSelectableListAdapter;
import com.jalbenia.im.core.utils.ResourceUtils;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.core.utils.PinyinUtils;
import com.bumptech.glide.Glide;

import java.util.List;

public class SelectUserAdapter extends BaseSelectableListAdapter<QBUser> {

    /**
     * Called after every row tap with the size of the base class's selected set; when null, taps
     * still toggle the selection but nothing is reported.
     */
    OnUserCheck listener;
    /**
     * The same list handed to the base adapter; the section methods index it directly by position,
     * so positions here and in the base must refer to the same rows.
     */
    private List<QBUser> qbUsers;
    private QBChatDialog qbChatDialog;
    private String ownerId;

    public interface OnUserCheck {
        void currentSelectedNum(int num);
    }

    public SelectUserAdapter(Context context, List<QBUser> users, OnUserCheck listener) {
        super(context, users);
        this.qbUsers = users;
        this.listener = listener;
    }

    public SelectUserAdapter(Context context, List<QBUser> users, OnUserCheck listener, QBChatDialog qbChatDialog) {
        super(context, users);
        this.qbUsers = users;
        this.listener = listener;
        this.qbChatDialog = qbChatDialog;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        final QBUser qbUser = getItem(position);
        // Rows are recycled: the ViewHolder kept as the view's tag spares repeated findViewById
        // calls, so every child state set below must be reset on each bind.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_user_forward, viewGroup, false);
            holder = new ViewHolder();
            holder.firstLetter = (TextView) view.findViewById(R.id.first_letter);
            holder.layoutUserAvatar = view.findViewById(R.id.layout_user_avatar);
            holder.userImageView = (ImageView) view.findViewById(R.id.image_user);
            holder.avatarTextView = (TextView) view.findViewById(R.id.default_user_avatar);
            holder.loginTextView = (TextView) view.findViewById(R.id.text_user_login);
            holder.userCheckBox = (CheckBox) view.findViewById(R.id.checkbox_user);
            holder.line = (View) view.findViewById(R.id.line);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        int section = getSectionForPosition(position);
        // The header shows only on the first row of a letter group. Example: three users with only
        // full-name pinyin anna, alex and bob give sections 65, 65 and 66.
        // getPositionForSection(65) is 0, so alex at position 1 hides its header and bob at
        // position 2 shows B.
        if (position == getPositionForSection(section)) {
            holder.firstLetter.setVisibility(View.VISIBLE);
            // Header text follows the same memo, then nickname, then full-name pinyin priority as
            // getSectionForPosition, so the letter shown matches the group the row was placed in.
            if (!TextUtils.isEmpty(qbUser.getMemo())) {
                holder.firstLetter.setText(PinyinUtils.getPingYin(qbUser.getMemo()).substring(0, 1).toUpperCase());
            } else if (!TextUtils.isEmpty(qbUser.getNickName())) {
                holder.firstLetter.setText(PinyinUtils.getPingYin(qbUser.getNickName()).substring(0, 1).toUpperCase());
            } else if (!TextUtils.isEmpty(qbUser.getFullNamePinyin())) {
                holder.firstLetter.setText(qbUser.getFullNamePinyin().substring(0, 1).toUpperCase());
            }

        } else if (getPositionForSection(section) == -2) {
            holder.firstLetter.setVisibility(View.VISIBLE);
            holder.firstLetter.setText("#");
        } else {
            holder.firstLetter.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(qbUser.getMemo())) {
            holder.loginTextView.setText(qbUser.getMemo());
        } else {
            holder.loginTextView.setText(qbUser.getFullName());
        }
        holder.loginTextView.setTextColor(ResourceUtils.getColor(R.color.text_color_black));
        // A clickable checkbox would take the tap itself and change only its own state; with it
        // non-clickable, the row listener below handles every tap and keeps the base selection in
        // step.
        holder.userCheckBox.setClickable(false);
        // Without an avatar URL, the last two characters of the full name become a text avatar, so
        // a full name of Li Wei shows ei. Hashing those characters gives the same name the same
        // circle color on every bind.
        if (TextUtils.isEmpty(qbUser.getAvatar())) {
            String valueForAvatar = qbUser.getFullName();
            if (valueForAvatar.length() > 2) {
                valueForAvatar = valueForAvatar.substring(valueForAvatar.length() - 2, valueForAvatar.length());
            }
            int color = UiUtils.getCircleColor(valueForAvatar.hashCode());
            // mutate() gives this row its own drawable state, so setting the color does not
            // recolor other rows that share the same background drawable.
            GradientDrawable gradientDrawable = (GradientDrawable) holder.avatarTextView.getBackground().mutate();
            gradientDrawable.setColor(color);

            holder.avatarTextView.setText(valueForAvatar);
            holder.userImageView.setVisibility(View.GONE);
            holder.avatarTextView.setVisibility(View.VISIBLE);
        } else {
            Glide.with(context).load(qbUser.getAvatar()).into(holder.userImageView);
            holder.userImageView.setVisibility(View.VISIBLE);
            holder.avatarTextView.setVisibility(View.GONE);
        }

        // The divider is shown by default and is hidden on the last row and on any row whose next
        // row starts a new letter group. With anna, alex and bob, alex hides its line because bob
        // starts group 66 at position 2.
        holder.line.setVisibility(View.VISIBLE);

        if (position < qbUsers.size() - 1) {
            int nextSection = getSectionForPosition(position + 1);
            if ((position + 1) == getPositionForSection(nextSection)) {
                holder.line.setVisibility(View.GONE);
            }
        } else {
            holder.line.setVisibility(View.GONE);
        }
        // The listener captures position and holder from this bind and is replaced on every bind,
        // so a recycled view never toggles a position it no longer shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is flipped directly for immediate feedback; toggleSelection then
                // updates the base class's selectedItems, and its new size is what gets reported.
                holder.userCheckBox.setChecked(!holder.userCheckBox.isChecked());
                toggleSelection(position);
                if (listener != null) {
                    listener.currentSelectedNum(selectedItems.size());
                }
            }
        });
        // Restores the checked state from the base selection, since a recycled view would
        // otherwise still show the check of the row it displayed last.
        holder.userCheckBox.setChecked(isItemSelected(position));
        return view;
    }

    /**
     * Returns the character code of the uppercased first letter taken from the memo's pinyin, else
     * the nickname's pinyin, else the stored full-name pinyin. The first non-empty field decides,
     * even when its letter is not A–Z. Codes outside 65–90 ('A'–'Z'), and rows with none of the
     * three fields, return '#'. Example: with memo and nickname empty, pinyin zhou gives 'Z' (90),
     * while pinyin 3d gives '#'.
     */
    public int getSectionForPosition(int position) {
        if (!TextUtils.isEmpty(qbUsers.get(position).getMemo())) {
            if (PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0) >= 65
                    && PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0) <= 90) {
                return (int) PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0);
            } else {
                return '#';
            }
        } else if (!TextUtils.isEmpty(qbUsers.get(position).getNickName())) {
            if (PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0) >= 65
                    && PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0) <= 90) {
                return (int) PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0);
            } else {
                return '#';
            }
        } else if (!TextUtils.isEmpty(qbUsers.get(position).getFullNamePinyin())) {
            if (qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) >= 65
                    && qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) <= 90) {
                return (int) qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0);
            } else {
                return '#';
            }
        } else {
            return '#';
        }
    }

    /**
     * Scans every row from the top with the same field priority and returns the first index whose
     * uppercased first letter equals section, or -1 if none does. '#' returns -2 without scanning.
     * Rows with none of the three fields have an empty letter and are skipped. Each call is a full
     * pass with pinyin conversions, and getView makes up to two calls per bind.
     */
    public int getPositionForSection(int section) {
        if (section == '#') {
            return -2;
        }
        for (int i = 0; i < getCount(); i++) {
            String firstLetter = "";
            if (!TextUtils.isEmpty(qbUsers.get(i).getMemo())) {
                firstLetter = PinyinUtils.getPingYin(qbUsers.get(i).getMemo()).substring(0, 1);
            } else if (!TextUtils.isEmpty(qbUsers.get(i).getNickName())) {
                firstLetter = PinyinUtils.getPingYin(qbUsers.get(i).getNickName()).substring(0, 1);
            } else if (!TextUtils.isEmpty(qbUsers.get(i).getFullNamePinyin())) {
                firstLetter = qbUsers.get(i).getFullNamePinyin().substring(0, 1);
            }
            Log.d("firstLetter", firstLetter);
            if (firstLetter.isEmpty()) {
                continue;
            }
            char firstChar = firstLetter.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    protected static class ViewHolder {
        TextView firstLetter;
        View layoutUserAvatar;
        ImageView userImageView;
        TextView avatarTextView;
        TextView loginTextView;
        CheckBox userCheckBox;
        View line;
    }
}
