/*
 * Renders a sectioned contact picker in which each row shows a letter header, a name, an avatar
 * and a check box, and tapping a row toggles that user in the shared SelectedUsersHolder
 * singleton. The adapter keeps its own selectedUsers list in step through a listener it registers
 * on that holder. A selection therefore flows from row click to holder to listener to
 * selectedUsers, and the next getView reads it back from there. Rows for the logged-in user and
 * for ids recorded in initiallySelectedUsers are greyed and ignore clicks. Headers come from
 * getSectionForPosition and getPositionForSection, which both take a first letter from the memo,
 * then the nickname, then the full-name pinyin.
 */
package com.jalbenia.im.wemeeting.dialog.adapter;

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
import com.jalbenia.im.core.utils.ResourceUtils;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;
import com.jalbenia.im.core.utils.PinyinUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class SelectUsersAdapter extends BaseListAdapter<QBUser> {

    /**
     * Package-private and returned as-is by getSelectedUsers. getView sets each check box from
     * contains(), so matching depends on QBUser equality.
     */
    List<QBUser> selectedUsers;
    /**
     * Ids of users shown as unselectable. Both addSelectedUsers variants append to it without
     * checking, so repeated calls can store an id more than once.
     */
    private List<String> initiallySelectedUsers;
    /**
     * The constructor's list, kept so the section methods can index it directly by adapter
     * position.
     */
    private List<QBUser> qbUsers;

    public SelectUsersAdapter(Context context, List<QBUser> users) {
        super(context, users);
        qbUsers = users;
        selectedUsers = new ArrayList<>();
        // 默认包含自己
        selectedUsers.add(SharedPreferencesUtil.getQbUser());
        initiallySelectedUsers = new ArrayList<>();
        // Holder add and remove events are copied into selectedUsers; the adapter itself never
        // adds to that list on click.
        SelectedUsersHolder.getInstance().setOnUserChangeListener(new SelectedUsersHolder.OnUserChangeListener() {
            @Override
            public void onUserAdd(QBUser user) {
                selectedUsers.add(user);
            }

            @Override
            public void onUserRemove(QBUser user) {
                Log.d("selectedUsers", selectedUsers.toString());
                // Removes only the first entry equal to user.
                selectedUsers.remove(user);
            }
        });
    }

    /**
     * Registers the same mirroring listener again, so that holder events once more reach this
     * adapter's selectedUsers.
     */
    public void reSetOnUserChangeListener() {
        SelectedUsersHolder.getInstance().setOnUserChangeListener(new SelectedUsersHolder.OnUserChangeListener() {
            @Override
            public void onUserAdd(QBUser user) {
                selectedUsers.add(user);
            }

            @Override
            public void onUserRemove(QBUser user) {
                selectedUsers.remove(user);
            }
        });
    }

    /**
     * This also drops the logged-in user added by the constructor, and leaves SelectedUsersHolder
     * untouched.
     */
    public void clearSelectedUsers() {
        selectedUsers.clear();
    }

    /**
     * For each user in objectsList whose id appears in ids, the user is both checked and made
     * unselectable. The inner break stops at the first matching id, so a user is added once per
     * call even if ids repeats it. The cost grows with users times ids.
     */
    public void addSelectedUsers(List<String> ids) {
        for (QBUser user : objectsList) {
            for (String id:ids) {
                if (user.getId().equals(id)) {
                    Log.d("hasInMeetingIds",user.getId());
                    selectedUsers.add(user);
                    initiallySelectedUsers.add(user.getId()); //  过滤会议中用户
                    break;
                }
            }
        }
    }

    // 只标记为不可选，不加入已选列表
    public void addSelectedUsers1(List<String> ids) {
        // Uses the same matching as addSelectedUsers. These rows show a greyed, unchecked box
        // unless the user is already in selectedUsers.
        for (QBUser user : objectsList) {
            for (String id:ids) {
                if (user.getId().equals(id)) {
                    initiallySelectedUsers.add(user.getId());
                    break;
                }
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final QBUser item = getItem(position);
        final ViewHolder holder;

        // A new row is inflated only when there is no recycled view; its child views are looked up
        // once and cached in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_select_user, parent, false);
            holder = new ViewHolder();
            holder.firstLetter = (TextView) convertView.findViewById(R.id.first_letter);
            holder.layoutUserAvatar = convertView.findViewById(R.id.layout_user_avatar);
            holder.userImageView = (ImageView) convertView.findViewById(R.id.image_user);
            holder.avatarTextView = (TextView) convertView.findViewById(R.id.default_user_avatar);
            holder.loginTextView = (TextView) convertView.findViewById(R.id.text_user_name);
            holder.userCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox_user);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Get the Section for the given position
        final int section = getSectionForPosition(position);
        // The header shows only on the first row of its section, because getPositionForSection
        // returns the earliest matching index. For rows Alice, Amy and Bob, row 1 has section 'A',
        // whose first position is 0, so its header is hidden.
        if (position == getPositionForSection(section)) {
            holder.firstLetter.setVisibility(View.VISIBLE);
            if (section == '#') {
                holder.firstLetter.setText("#");
            } else if (!TextUtils.isEmpty(item.getMemo())) {
                holder.firstLetter.setText(PinyinUtils.getPingYin(item.getMemo()).substring(0, 1).toUpperCase());
            } else if (!TextUtils.isEmpty(item.getNickName())){
                holder.firstLetter.setText(PinyinUtils.getPingYin(item.getNickName()).substring(0, 1).toUpperCase());
            } else if (!TextUtils.isEmpty(item.getFullNamePinyin()))
                holder.firstLetter.setText(item.getFullNamePinyin().substring(0, 1).toUpperCase());
        } else {
            // Recycled rows may still carry a visible header, so it must be hidden explicitly.
            holder.firstLetter.setVisibility(View.GONE);
        }

        // Falls back to getFinalName when there is no nickname.
        if (!TextUtils.isEmpty(item.getNickName()))
            holder.loginTextView.setText(item.getNickName());
        else
            holder.loginTextView.setText(item.getFinalName());
        // Unavailable rows get the "can't check" background and grey text.
        if (isAvailableForSelection(item)) {
            holder.userCheckBox.setBackgroundResource(R.drawable.selector_user);
            holder.loginTextView.setTextColor(ResourceUtils.getColor(R.color.text_color_black));
        } else {
            holder.userCheckBox.setBackgroundResource(R.drawable.icon_cant_checked);
            holder.loginTextView.setTextColor(ResourceUtils.getColor(R.color.text_color_medium_grey));
        }

        // With no avatar URL, a circle shows the last two characters of the final name, for
        // example "Robert" becomes "rt". Its color comes from that text's hashCode, so equal text
        // gets an equal color.
        if (TextUtils.isEmpty(item.getAvatar())) {
            String finalName = item.getFinalName();
            if (finalName.length() > 2) {
                finalName = finalName.substring(finalName.length() - 2, finalName.length());
            }

            int circleColor = UiUtils.getCircleColor(finalName.hashCode());
            // mutate() lets this row's color change without altering other views that share the
            // drawable's state.
            GradientDrawable drawable = (GradientDrawable) holder.avatarTextView.getBackground().mutate();
            drawable.setColor(circleColor);

            holder.avatarTextView.setText(finalName);
            holder.userImageView.setVisibility(View.GONE);
            holder.avatarTextView.setVisibility(View.VISIBLE);
        } else {
            // The check above tests getAvatar, but the image loaded is getSmallAvatar; the
            // placeholder also serves as the error image.
            RequestOptions options = new RequestOptions();
            options.error(R.drawable.icon_dialog_1v1);
            options.placeholder(R.drawable.icon_dialog_1v1);
            Glide.with(context).load(item.getSmallAvatar()).apply(options).into(holder.userImageView);
            holder.userImageView.setVisibility(View.VISIBLE);
            holder.avatarTextView.setVisibility(View.GONE);
        }

        // The box is disabled so that only the row click toggles it. Its checked state is reset on
        // every bind because rows are recycled.
        holder.userCheckBox.setEnabled(false);
        holder.userCheckBox.setChecked(selectedUsers.contains(item));

        // The listener is replaced on each bind so that it captures the item currently shown in
        // this row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isAvailableForSelection(item)) {
                    return;
                }
                // The box is flipped first and its new state then decides put or remove.
                // selectedUsers changes only through the holder's listener.
                holder.userCheckBox.setChecked(!holder.userCheckBox.isChecked());
                if (holder.userCheckBox.isChecked()) {
                    SelectedUsersHolder.getInstance().putUser(item);
                } else {
                    SelectedUsersHolder.getInstance().removeUser(item);
                }
            }
        });
        return convertView;
    }

    public List<QBUser> getSelectedUsers() {
        return selectedUsers;
    }

    public List<String> getInitiallySelectedUsers() {
        return initiallySelectedUsers;
    }

    /**
     * Every user counts as available when no logged-in user is stored. Otherwise the user is
     * excluded if it is the logged-in user or its id is in initiallySelectedUsers.
     */
    protected boolean isAvailableForSelection(QBUser user) {
        QBUser qbUser = SharedPreferencesUtil.getQbUser();
        return qbUser == null || (!qbUser.getId().equals(user.getId()) && !initiallySelectedUsers.contains(user.getId()));
    }

    /**
     * Returns the uppercased first letter's char code when it is 'A' to 'Z' (65 to 90), and '#'
     * otherwise. For example, memo "bob" gives 'B', which is 66. Source priority is memo, then
     * nickname, then full-name pinyin.
     */
    public int getSectionForPosition(int position) {
        if (!TextUtils.isEmpty(qbUsers.get(position).getMemo())) {
            if (PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0) >= 65 && PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0) <= 90) {
                return PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0);
            } else {
                return '#';
            }
        } else if (!TextUtils.isEmpty(qbUsers.get(position).getNickName())){
            if (PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0) >= 65 && PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0) <= 90) {
                return PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0);
            } else {
                return '#';
            }
        } else if (!TextUtils.isEmpty(qbUsers.get(position).getFullNamePinyin())) {
            if (qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) >= 65 && qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) <= 90) {
                return qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0);
            } else {
                return '#';
            }
        } else {
            return '#';
        }
    }

    /**
     * Scans from the top and returns the first index whose derived letter equals section, or -1 if
     * none does.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String firstLetter = "";
            if (!TextUtils.isEmpty(qbUsers.get(i).getMemo())) {
                // A first letter outside A to Z places the row in the '#' section.
                if ((PinyinUtils.getPingYin(qbUsers.get(i).getMemo()).substring(0, 1).toUpperCase().charAt(0) < 65 || PinyinUtils.getPingYin(qbUsers.get(i).getMemo()).substring(0, 1).toUpperCase().charAt(0) > 90) && section == '#') {
                    return i;
                }
                firstLetter = PinyinUtils.getPingYin(qbUsers.get(i).getMemo()).substring(0, 1);
            } else if (!TextUtils.isEmpty(qbUsers.get(i).getNickName())){
                if ((PinyinUtils.getPingYin(qbUsers.get(i).getNickName()).substring(0, 1).toUpperCase().charAt(0) < 65 || PinyinUtils.getPingYin(qbUsers.get(i).getNickName()).substring(0, 1).toUpperCase().charAt(0) > 90) && section == '#') {
                    return i;
                }
                firstLetter = PinyinUtils.getPingYin(qbUsers.get(i).getNickName()).substring(0, 1);
            } else if (!TextUtils.isEmpty(qbUsers.get(i).getFullNamePinyin())) {
                if ((qbUsers.get(i).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) < 65 || qbUsers.get(i).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) > 90) && section == '#') {
                    return i;
                }
                firstLetter = qbUsers.get(i).getFullNamePinyin().substring(0, 1);
            }
            Log.d("firstLetter", firstLetter);

            // Users with no memo, nickname or pinyin also belong to '#'.
            if (TextUtils.isEmpty(firstLetter)) {
                if (section == '#')
                    return i;
                continue;
            }
            // Uppercased here so that lowercase pinyin still matches the section letter.
            char firstChar = firstLetter.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    protected static class ViewHolder {
        TextView firstLetter, avatarTextView, loginTextView;
        ImageView userImageView;
        CheckBox userCheckBox;
        View layoutUserAvatar;
    }
}
