/*
 * Binds a contact list into rows showing an alphabetic section header, avatar, name, phone and a
 * selection checkbox. A contact's section is the upper-cased first character of its pinyin name,
 * and anything empty or outside A–Z goes under '#'. A header shows only on the first row of its
 * section, and the divider is hidden before a new section and on the last row. Contacts whose
 * phone is in the preselected or in-meeting list are shown checked and ignore taps. Taps put or
 * remove a QBUser in the shared SelectedUsersHolder, which is also read when rows are rebound to
 * restore their checked state.
 */
package com.jalbenia.im.wemeeting.contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBContact;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.ui.adapter.BaseListAdapter;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class SelectLocalContactsAdapter extends BaseListAdapter<QBContact> {
    /**
     * Phones treated as already chosen before this screen; a contact with one of these phones
     * stays checked and cannot be toggled.
     */
    private List<String> selectedUserPhones;
    private List<String> inMeetingUserPhones;
    /**
     * Same list handed to the base adapter; the section lookups index into it directly, so its
     * size must match getCount().
     */
    private List<QBContact> contacts;

    /**
     * Both phone lists start empty, so every contact is selectable unless SelectedUsersHolder
     * already holds it.
     */
    public SelectLocalContactsAdapter(Context context,
                                      List<QBContact> contacts) {
        super(context, contacts);

        this.selectedUserPhones = new ArrayList<>();
        this.inMeetingUserPhones = new ArrayList<>();
        this.contacts = contacts;
    }

    /**
     * The phone lists are stored as given and must not be null, because isAvailableForSelection
     * calls contains on both for every row.
     */
    public SelectLocalContactsAdapter(Context context,
                                      List<QBContact> contacts,
                                      List<String> selectedUserPhones,
                                      List<String> inMeetingUserPhones) {
        super(context, contacts);

        this.selectedUserPhones = selectedUserPhones;
        this.inMeetingUserPhones = inMeetingUserPhones;
        this.contacts = contacts;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final QBContact item = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.select_local_contacts_list_item, parent,
                    false);

            holder = new ViewHolder();
            holder.firstLetter = convertView.findViewById(R.id.first_letter);
            holder.userImageView = convertView.findViewById(R.id.image_user);
            holder.name = convertView.findViewById(R.id.tv_name);
            holder.phoneNumber = convertView.findViewById(R.id.tv_phone_number);
            holder.tvStatus = convertView.findViewById(R.id.tv_isEucUser);
            holder.checkBox = convertView.findViewById(R.id.checkbox_contact);
            holder.line = convertView.findViewById(R.id.line);

            // The holder is cached in the tag, so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 根据position获取分类的首字母的char ascii值
        int section = getSectionForPosition(position);

        // 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
        if (position == getPositionForSection(section)) {
            holder.firstLetter.setVisibility(View.VISIBLE);
            if (section == '#') {
                holder.firstLetter.setText("#");
            } else if (!TextUtils.isEmpty(item.getFullNamePinyin())) {
                holder.firstLetter.setText(item.getFullNamePinyin().substring(0, 1).toUpperCase());
            }
        } else {
            holder.firstLetter.setVisibility(View.GONE);
        }
        // The same drawable serves as placeholder while loading and as fallback if the avatar load
        // fails.
        RequestOptions options = new RequestOptions();
        options.error(R.drawable.icon_dialog_1v1);
        options.placeholder(R.drawable.icon_dialog_1v1);
        Glide.with(context).load(item.getAvatar()).apply(options).into(holder.userImageView);

        holder.phoneNumber.setText(item.getPhone());
        // Type -1 rows show the bare contact name plus the status label; other rows append the
        // user's full name in parentheses, as in "contact name(user name)".
        if (item.getType() == -1) {
            holder.name.setText(item.getFullName());
            holder.tvStatus.setVisibility(View.VISIBLE);
        } else {
            holder.name.setText(item.getFullName() + "(" + item.getUserFullName() + ")");
            holder.tvStatus.setVisibility(View.GONE);
        }

        holder.line.setVisibility(View.VISIBLE);
        // For row 3 of 5, row 4 is tested: if the first row of row 4's section is 4 itself, a new
        // section starts there, so row 3 hides its divider.
        if (position < (contacts.size() - 1)) {
            int nextSection = position + 1;
            if (nextSection == getPositionForSection(getSectionForPosition(nextSection))) { // 如果下个item是另一个section就不显示
                // 分割线
                holder.line.setVisibility(View.GONE);
            }
        } else {
            // 最后一个不显示分割线
            holder.line.setVisibility(View.GONE);
        }

        // Recycled views keep their old checkbox state, so this line resets it: checked for
        // unavailable contacts, unchecked otherwise, before the holder may force it on.
        holder.checkBox.setChecked(!isAvailableForSelection(item));
        //是否被选中，设置CheckBox状态
        if (!TextUtils.isEmpty(item.getId())) {
            boolean isChecked = SelectedUsersHolder.getInstance().contains(item.getId());
            if (isChecked) {
                holder.checkBox.setChecked(true);
            }
        } else {
            boolean isChecked = SelectedUsersHolder.getInstance().contains("phone:" + item.getPhone());
            if (isChecked) {
                holder.checkBox.setChecked(true);
            }
        }

        //item点击事件
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAvailableForSelection(item)) {
                    return;
                }

                // The limit of 14 is checked only when adding, that is while the box is still
                // unchecked; unchecking is always allowed.
                if (!holder.checkBox.isChecked() && SelectedUsersHolder.getInstance().getSelectedUsers().size() >= 14) {
                    Toaster.shortToast("超过最大选择数量");
                    return;
                }

                // The box is toggled first, and its new state then decides whether the user is put
                // into or removed from the holder.
                holder.checkBox.setChecked(!holder.checkBox.isChecked());

                QBUser selectedUser = new QBUser();
                selectedUser.setPhone(item.getPhone());
                selectedUser.setIms(true);
                // Contacts without an id use the phone both in the synthetic id and as the display
                // name.
                if (TextUtils.isEmpty(item.getId())) {
                    selectedUser.setId("phone:" + item.getPhone());
                    selectedUser.setFullName(item.getPhone());
                } else {
                    selectedUser.setId(item.getId());
                    selectedUser.setFullName(item.getFullName());
                }
                if (holder.checkBox.isChecked()) {
                    SelectedUsersHolder.getInstance().putUser(selectedUser);
                } else {
                    SelectedUsersHolder.getInstance().removeUser(selectedUser);
                }
            }
        });
        return convertView;
    }

    protected boolean isAvailableForSelection(QBContact contact) {
        return !selectedUserPhones.contains(contact.getPhone())
                && !inMeetingUserPhones.contains(contact.getPhone());
    }

    /**
     * Returns a char code, for example "zhang" gives 'Z', while empty pinyin or a first character
     * such as a digit gives '#'.
     */
    public int getSectionForPosition(int position) {
        if (TextUtils.isEmpty(contacts.get(position).getFullNamePinyin())) {
            return '#';
        }

        if (contacts.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) < 'A'
                || contacts.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0)
                > 'Z') {
            return '#';
        } else {
            return contacts.get(position).getFullNamePinyin().substring(0, 1).toUpperCase()
                    .charAt(0);
        }
    }

    /**
     * Linear scan returning the first row in the given section, or -1 when none exists; getView
     * calls it for each row and again for the next row.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            // 拼音为空的联系人归入'#'分类
            if (TextUtils.isEmpty(contacts.get(i).getFullNamePinyin())) {
                if (section == '#') {
                    return i;
                }
                continue;
            }
            // A non-letter first character matches only the '#' section; letter rows fall through
            // to the comparison below.
            if ((contacts.get(i).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(
                    0) < 'A'
                    || contacts.get(i).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(
                    0) > 'Z')
                    && section == '#') {
                return i;
            }
            String sortStr = contacts.get(i).getFullNamePinyin().substring(0, 1);
            if (!TextUtils.isEmpty(sortStr)
                    && sortStr.toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }


    protected static class ViewHolder {
        TextView firstLetter;
        ImageView userImageView;
        TextView name;
        TextView phoneNumber;
        TextView tvStatus;
        CheckBox checkBox;
        View line;
    }
}
