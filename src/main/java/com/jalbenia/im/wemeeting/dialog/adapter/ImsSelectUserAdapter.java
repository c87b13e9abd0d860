/*
 * Lists contacts as rows under letter section headers, each with a check box, so the user can pick
 * meeting participants up to a limit of 14 counted in the shared SelectedUsersHolder. Row clicks
 * write to the holder through putUser and removeUser. The listener registered with the holder in
 * the constructor, and again by reSetOnUserChangeListener, applies the holder's add and remove
 * callbacks to selectedUsers, which getView reads to draw check states. The current user and any
 * ids recorded by addSelectedUsers or addSelectedUsers1 are locked against toggling. Headers come
 * from getSectionForPosition and getPositionForSection, which derive a letter key from the memo,
 * then the nickname, then the full-name pinyin.
 */
package com.jalbenia.im.wemeeting.dialog.adapter;

import android.content.Context;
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
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;
import com.jalbenia.im.core.utils.PinyinUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class ImsSelectUserAdapter extends BaseListAdapter<QBUser> {
    /**
     * Users drawn as checked. The list starts with the current user and changes through the
     * holder's callbacks, clearSelectedUsers and addSelectedUsers.
     */
    List<QBUser> selectedUsers;
    /**
     * Ids that isAvailableForSelection treats as locked.
     */
    private List<String> initiallySelectedUsers;
    /**
     * Holds the list reference given to the constructor; the section methods index it by row
     * position.
     */
    private List<QBUser> qbUsers;
    private boolean isAudio;

    public ImsSelectUserAdapter(Context context, List<QBUser> qbUser, boolean isAudio) {
        super(context, qbUser);
        qbUsers=qbUser;
        this.isAudio = isAudio;
        this.selectedUsers = new ArrayList<>();

        // Seeding the current user makes its row draw as checked.
        selectedUsers.add(SharedPreferencesUtil.getQbUser());
        initiallySelectedUsers = new ArrayList<>();

        // Keeps selectedUsers in step with the holder: each add or remove the holder reports
        // through this listener is applied here as well.
        SelectedUsersHolder.getInstance().setOnUserChangeListener(new SelectedUsersHolder.OnUserChangeListener() {
            @Override
            public void onUserAdd(QBUser user) {
                selectedUsers.add(user);
            }

            @Override
            public void onUserRemove(QBUser user) {
                Log.d("selectedUsers",selectedUsers.toString());
                selectedUsers.remove(user);
            }
        });
    }

    /**
     * Registers the same mirroring listener again. Call it when the holder's listener may have
     * been replaced, so row clicks keep updating this adapter's selectedUsers.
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
     * Also drops the current user added in the constructor; the holder itself is not touched here.
     */
    public void clearSelectedUsers() {
        selectedUsers.clear();
    }

    /**
     * For each contact, the inner loop stops at the first matching id, so an id repeated in ids
     * adds the contact only once, and ids with no matching contact are ignored. Each match becomes
     * both checked and locked.
     */
    public void addSelectedUsers(List<String> ids) {
        for (QBUser qbUser : objectsList) {
            for (String userId : ids) {
                if (qbUser.getId().equals(userId)) {
                    Log.d("hasInMeetingIds",qbUser.getId());
                    selectedUsers.add(qbUser);
                    initiallySelectedUsers.add(qbUser.getId());
                    break;
                }
            }
        }
    }
    /**
     * Locks matching contacts without adding them to selectedUsers, so they draw unchecked but
     * cannot be toggled.
     */
    public void addSelectedUsers1(List<String> ids) {
        for (QBUser qbUser : objectsList) {
            for (String userId : ids) {
                if (qbUser.getId().equals(userId)) {
                    initiallySelectedUsers.add(qbUser.getId());
                    break;
                }
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final QBUser item = getItem(position);
        final ViewHolder holder;

        // A new row caches its child views in a ViewHolder tag, and a recycled row reuses them.
        // Every state below must therefore be set on every call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_ims_select_user, parent, false);

            holder = new ViewHolder();
            holder.firstLetter = (TextView) convertView.findViewById(R.id.first_letter);
            holder.layoutNormalCheck = convertView.findViewById(R.id.layout_checkbox_normal);
            holder.layoutImsCheck = convertView.findViewById(R.id.layout_checkbox_ims);
            holder.userImageView = (ImageView) convertView.findViewById(R.id.image_user);
            holder.loginTextView = (TextView) convertView.findViewById(R.id.text_user_name);
            holder.normalCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox_normal);
            holder.imsCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox_ims);
            holder.userCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox_user);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A header shows only on the first row of its section; for example, rows with keys L, L, W
        // show headers at rows 0 and 2.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            holder.firstLetter.setVisibility(View.VISIBLE);
            // 35 is the character code of '#', the key for rows whose name does not start with
            // A–Z.
            if (section == 35) {
                holder.firstLetter.setText("#");
            } else {
                // Header text follows the same memo, nickname, pinyin priority as
                // getSectionForPosition, so it matches the key used for grouping.
                if (!TextUtils.isEmpty(item.getMemo())) {
                    holder.firstLetter.setText(PinyinUtils.getPingYin(item.getMemo()).substring(0, 1).toUpperCase());
                } else {
                    if (!TextUtils.isEmpty(item.getNickName())) {
                        holder.firstLetter.setText(PinyinUtils.getPingYin(item.getNickName()).substring(0, 1).toUpperCase());
                    } else {
                        if (!TextUtils.isEmpty(item.getFullNamePinyin())) {
                            holder.firstLetter.setText(item.getFullNamePinyin().substring(0, 1).toUpperCase());
                        }
                    }
                }

            }

        } else {
            holder.firstLetter.setVisibility(View.GONE);
        }
        Log.w("hasIms","hasIms" + SharedPreferencesUtil.hasIms());

        // Only the single user check box is shown; the normal and IMS boxes are hidden, though
        // their check states are still set below.
        holder.userCheckBox.setVisibility(View.VISIBLE);
        holder.layoutNormalCheck.setVisibility(View.GONE);
        holder.layoutImsCheck.setVisibility(View.GONE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locked rows ignore clicks.
                if (!isAvailableForSelection(item)) {
                    return;
                }
                // The limit is checked against the holder's count, not selectedUsers. Unchecking
                // is always allowed, so a row can still be cleared when 14 are chosen.
                if (!holder.userCheckBox.isChecked() && SelectedUsersHolder.getInstance().getSelectedUsers().size() >= 14) {
                    Toaster.shortToast("超过最大选择数量");
                    return;
                }
                // Toggling first and then reading the new state decides between putUser and
                // removeUser, which reach selectedUsers through the holder listener.
                holder.userCheckBox.setChecked(!holder.userCheckBox.isChecked());
                if (holder.userCheckBox.isChecked()) {
                    SelectedUsersHolder.getInstance().putUser(item);
                } else {
                    SelectedUsersHolder.getInstance().removeUser(item);
                }
            }
        });
        // Prefers the nickname and falls back to getFinalName.
        if (!TextUtils.isEmpty(item.getNickName())) {
            holder.loginTextView.setText(item.getNickName());
        } else {
            holder.loginTextView.setText(item.getFinalName());
        }
        // Available rows get blue box backgrounds and locked rows get grey ones.
        if (isAvailableForSelection(item)) {
            holder.normalCheckBox.setBackgroundResource(R.drawable.selector_ims_blue);
            holder.imsCheckBox.setBackgroundResource(R.drawable.selector_ims_blue);
        } else {
            holder.normalCheckBox.setBackgroundResource(R.drawable.selector_ims_grey);
            holder.imsCheckBox.setBackgroundResource(R.drawable.selector_ims_grey);
            if (item.isIms()) {
                holder.imsCheckBox.setChecked(true);
            } else {
                holder.normalCheckBox.setChecked(true);
            }
        }
        // Disabled so the box cannot be toggled directly; its state comes only from selectedUsers
        // and the row click.
        holder.userCheckBox.setEnabled(false);

        holder.userCheckBox.setChecked(selectedUsers.contains(item));

        // The final check state comes from selectedUsers and overrides the grey pre-checks above.
        // For a selected user, the type box that is ticked matches isIms.
        if (selectedUsers.contains(item)) {
            holder.userCheckBox.setChecked(true);
            if (item.isIms()) {
                holder.normalCheckBox.setChecked(false);
                holder.imsCheckBox.setChecked(true);
            } else {
                holder.normalCheckBox.setChecked(true);
                holder.imsCheckBox.setChecked(false);
            }
        } else {
            holder.userCheckBox.setChecked(false);
            holder.normalCheckBox.setChecked(false);
            holder.imsCheckBox.setChecked(false);
        }


        // Uses the small avatar, with the same image as both placeholder and error fallback.
        RequestOptions options = new RequestOptions();
        options.error(R.drawable.icon_dialog_1v1);
        options.placeholder(R.drawable.icon_dialog_1v1);
        Glide.with(context)
                .load(item.getSmallAvatar())
                .apply(options)
                .into(holder.userImageView);
        return convertView;
    }

    /**
     * Returns the live field itself, so callers see later changes.
     */
    public List<QBUser> getSelectedUsers() {
        return selectedUsers;
    }

    public List<String> getInitiallySelectedUsers() {
        return initiallySelectedUsers;
    }

    /**
     * A row is locked when it is the current user or its id was recorded as initially selected.
     * When no current user is stored, every row is available, including initially selected ones.
     */
    protected boolean isAvailableForSelection(QBUser user) {
        QBUser currentUser = SharedPreferencesUtil.getQbUser();

        return currentUser == null
                || (!currentUser.getId().equals(user.getId())
                && !initiallySelectedUsers.contains(user.getId()));
    }


    /**
     * Child views of one row, stored as the row's tag so recycled rows skip the lookups.
     */
    protected static class ViewHolder {
        TextView firstLetter;
        View layoutNormalCheck;
        View layoutImsCheck;
        ImageView userImageView;
        TextView loginTextView;
        CheckBox normalCheckBox;
        CheckBox imsCheckBox;
        CheckBox userCheckBox;

    }

    /**
     * Returns the section key as a character code. It takes the upper-cased first letter of the
     * first non-empty field: the memo's pinyin, else the nickname's pinyin, else fullNamePinyin as
     * stored. If that letter is outside A–Z the result is '#' with no fallback to the next field,
     * and it is also '#' when all three are empty. For example, only fullNamePinyin "li" gives 'L'
     * (76).
     */
    public int getSectionForPosition(int position) {
        if (!TextUtils.isEmpty(qbUsers.get(position).getMemo())) {
            if (PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0) >= 'A' && PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0) <= 'Z') {
                return PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0);
            } else {
                return '#';
            }
        } else {
            if (!TextUtils.isEmpty(qbUsers.get(position).getNickName())) {
                if (PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0) >= 'A' && PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0) <= 'Z') {
                    return PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0);
                } else {
                    return '#';
                }
            } else {
                if (!TextUtils.isEmpty(qbUsers.get(position).getFullNamePinyin())) {
                    if (qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) >= 'A' && qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) <= 'Z') {
                        return qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0);
                    } else {
                        return '#';
                    }
                }
            }
        }

        return '#';
    }

    /**
     * Scans rows from 0 and returns the first whose key equals section, or -1 if none does. Rows
     * are tested with the same field priority as getSectionForPosition.
     */
    public int getPositionForSection(int section) {
        String firstLetter;
        for (int i = 0; i < getCount(); i++) {
            firstLetter = "";
            if (!TextUtils.isEmpty(qbUsers.get(i).getMemo())) {
                // This branch is taken unless the letter is outside A–Z and section is '#'; in
                // that case the row belongs to '#' and is returned directly.
                if ((PinyinUtils.getPingYin(qbUsers.get(i).getMemo()).substring(0, 1).toUpperCase().charAt(0) >= 'A' && PinyinUtils.getPingYin(qbUsers.get(i).getMemo()).substring(0, 1).toUpperCase().charAt(0) <= 'Z') || section != '#') {
                    firstLetter = PinyinUtils.getPingYin(qbUsers.get(i).getMemo()).substring(0, 1);
                } else {
                    return i;
                }
            } else {
                if (!TextUtils.isEmpty(qbUsers.get(i).getNickName())) {
                    if ((PinyinUtils.getPingYin(qbUsers.get(i).getNickName()).substring(0, 1).toUpperCase().charAt(0) >= 'A' && PinyinUtils.getPingYin(qbUsers.get(i).getNickName()).substring(0, 1).toUpperCase().charAt(0) <= 'Z') || section != '#') {
                        firstLetter = PinyinUtils.getPingYin(qbUsers.get(i).getNickName()).substring(0, 1);
                    } else {
                        return i;
                    }
                } else {
                    if (!TextUtils.isEmpty(qbUsers.get(i).getFullNamePinyin())) {
                        if ((qbUsers.get(i).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) >= 'A' && qbUsers.get(i).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) <= 'Z') || section != '#') {
                            firstLetter = qbUsers.get(i).getFullNamePinyin().substring(0, 1);
                        } else {
                            return i;
                        }
                    }
                }
            }
            Log.d("firstLetter", firstLetter);
            // A row with no memo, nickname or pinyin belongs to '#' and is skipped for other
            // sections.
            if (TextUtils.isEmpty(firstLetter)) {
                if (section == '#') {
                    return i;
                }
                continue;
            }
            // Upper-casing lets "l" from a pinyin string match section 'L'. A letter never equals
            // '#', so '#' rows are only found by the returns above.
            char firstChar = firstLetter.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        // Reached when no row has the requested key.
        return -1;
    }
}
