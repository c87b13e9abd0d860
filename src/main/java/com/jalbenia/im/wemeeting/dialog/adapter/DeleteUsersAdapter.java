/*
 * Backs a contact list for choosing users to remove. Each row shows an alphabetical section
 * header, a name, an avatar and a checkbox, and tapping a row moves that user between
 * ramainingUsers and the shared SelectedUsersHolder. A row is checked exactly when its user is
 * absent from ramainingUsers, which starts as a fresh list holding every constructor user, so
 * those rows start unchecked. Headers come from getSectionForPosition and getPositionForSection,
 * which take the first letter from the memo, then the nickname, then the full-name pinyin. The
 * current user, read through SharedPreferencesUtil, is greyed out and cannot be toggled.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.ui.adapter.BaseListAdapter;
import com.jalbenia.im.core.utils.ResourceUtils;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.dialog.util.SelectedUsersHolder;
import com.jalbenia.im.core.utils.PinyinUtils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class DeleteUsersAdapter extends BaseListAdapter<QBUser> {
    /**
     * Users not marked for removal. Every row's checkbox state is derived from membership here, so
     * the state survives view recycling.
     */
    List<QBUser> ramainingUsers = new ArrayList<>();
    /**
     * Compared with user.getId() in isAvailableForSelection; both constructors start it empty.
     */
    private List<String> initiallySelectedUsers;
    private QBChatDialog dialog;
    /**
     * The same list reference handed to the superclass; the section lookups index into it by
     * adapter position.
     */
    private List<QBUser> qbUsers;

    public DeleteUsersAdapter(Context context, List<QBUser> users) {
        super(context, users);
        this.ramainingUsers.addAll(users);
        qbUsers = users;
        initiallySelectedUsers = new ArrayList<>();
    }

    public DeleteUsersAdapter(Context context, QBChatDialog dialog, List<QBUser> users) {
        super(context, users);
        this.ramainingUsers.addAll(users);
        qbUsers = users;
        this.dialog = dialog;
        initiallySelectedUsers = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int section;
        final QBUser user = getItem(position);

        // Child views are looked up only for a freshly inflated row; a recycled row reuses the
        // holder kept in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_select_user, parent, false);
            holder = new ViewHolder();
            holder.vConvertView = (LinearLayout) convertView.findViewById(R.id.v_convertView);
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

        // 获取首字母的assii值
        section = getSectionForPosition(position);
        // 判断是否则为开头字母，是则显示
        if (position == getPositionForSection(section)) {
            // Reached only for the row that getPositionForSection reports as its section's first,
            // so a section whose rows are not adjacent shows its header once, above the earliest.
            holder.firstLetter.setVisibility(View.VISIBLE);
            // 35 is the catch-all section for names whose initial is not A–Z, including rows with
            // no name source at all, and it is labelled "#".
            if (section == 35) {
                holder.firstLetter.setText("#");
            } else {
                // Uses the same priority as getSectionForPosition (memo, then nickname, then
                // full-name pinyin), so the header letter matches the section that placed the row.
                if (!TextUtils.isEmpty(user.getMemo())) {
                    holder.firstLetter.setText(PinyinUtils
                            .getPingYin(user.getMemo()).substring(0, 1)
                            .toUpperCase());
                } else if (!TextUtils.isEmpty(user.getNickName())) {
                    holder.firstLetter.setText(PinyinUtils
                            .getPingYin(user.getNickName()).substring(0, 1)
                            .toUpperCase());
                } else if (!TextUtils.isEmpty(user.getFullNamePinyin())) {
                    holder.firstLetter.setText(user.getFullNamePinyin()
                            .substring(0, 1).toUpperCase());
                }
            }

        } else {
            // Must be hidden explicitly, because a recycled view may still show the header of the
            // row it held before.
            holder.firstLetter.setVisibility(View.GONE);
        }

        // The label prefers the nickname and falls back to getFinalName; the memo that drives
        // sorting is not shown.
        if (!TextUtils.isEmpty(user.getNickName())) {
            holder.loginTextView.setText(user.getNickName());
        } else {
            holder.loginTextView.setText(user.getFinalName());
        }

        // Grey out users that cannot be selected
        if (isAvailableForSelection(user)) {
            holder.userCheckBox.setBackgroundResource(R.drawable.selector_user);
            holder.loginTextView.setTextColor(ResourceUtils.getColor(R.color.text_color_black));
        } else {
            holder.userCheckBox.setBackgroundResource(R.drawable.icon_cant_checked);
            holder.loginTextView.setTextColor(ResourceUtils.getColor(R.color.text_color_medium_grey));
        }

        // Without an avatar URL, a text avatar is drawn from the last two characters of the full
        // name, e.g. "Alice Wong" gives "ng", colored by UiUtils.getCircleColor from that text's
        // hashCode; a null name yields empty text.
        if (TextUtils.isEmpty(user.getAvatar())) {
            String userName = user.getFullName() == null ? "" : user.getFullName();
            if (userName.length() > 2) {
                userName = userName.substring(userName.length() - 2, userName.length());
            }
            int colorFromResource = UiUtils.getCircleColor(userName.hashCode());
            int color = colorFromResource;

            // mutate() gives this view its own drawable state, so the color does not spread to
            // other views that share the background resource.
            GradientDrawable shapeDrawable = (GradientDrawable) holder.avatarTextView.getBackground().mutate();
            shapeDrawable.setColor(color);

            holder.avatarTextView.setText(userName);
            holder.userImageView.setVisibility(View.GONE);
            holder.avatarTextView.setVisibility(View.VISIBLE);
        } else {
            Glide.with(context)
                    .load(user.getAvatar())
                    .into(holder.userImageView);
            // Both visibilities are set in each branch so a recycled row never keeps the other
            // avatar mode showing.
            holder.userImageView.setVisibility(View.VISIBLE);
            holder.avatarTextView.setVisibility(View.GONE);
        }
        holder.userCheckBox.setVisibility(View.VISIBLE);
        // Disabled so the checkbox ignores touches itself; the row container's click listener is
        // the only way to toggle it.
        holder.userCheckBox.setEnabled(false);
        // Checked means the user has been taken out of ramainingUsers, i.e. marked for removal.
        holder.userCheckBox.setChecked(!ramainingUsers.contains(user));
        final ViewHolder finalHolder = holder;
        // A new listener is set on every bind so it captures this row's user, not the user the
        // recycled view showed before.
        holder.vConvertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked again at click time, so the current user and initially selected ids
                // never toggle.
                if (!isAvailableForSelection(user)) {
                    return;
                }
                finalHolder.userCheckBox.setChecked(!finalHolder.userCheckBox.isChecked());

                // Keeps ramainingUsers and SelectedUsersHolder in step: checking moves the user
                // out of the remaining list into the holder, and unchecking reverses both.
                if (finalHolder.userCheckBox.isChecked()) {
                    ramainingUsers.remove(user);
                    SelectedUsersHolder.getInstance().putUser(user);
                } else {
                    ramainingUsers.add(user);
                    SelectedUsersHolder.getInstance().removeUser(user);
                }
            }
        });
        return convertView;
    }

    /**
     * All users of the list, removed or not.
     */
    public List<QBUser> getList() {
        return qbUsers;
    }

    /**
     * 获取剩余用户
     */
    public List<QBUser> getRemainingUsers() {
        // Returns the live list that row clicks modify, not a snapshot.
        return ramainingUsers;
    }

    /**
     * True only when a current user is stored and its id equals this user's; with no stored user
     * it is false.
     */
    protected boolean isUserMe(QBUser user) {
        QBUser currentUser = SharedPreferencesUtil.getQbUser();
        return (currentUser != null) && currentUser.getId().equals(user.getId());
    }

    /**
     * False for the current user and for ids in initiallySelectedUsers; when no current user is
     * stored, only the second check applies.
     */
    protected boolean isAvailableForSelection(QBUser user) {
        QBUser currentUser = SharedPreferencesUtil.getQbUser();
        return ((currentUser == null) || !(currentUser.getId().equals(user.getId()))) && !initiallySelectedUsers.contains(user.getId());
    }

    /**
     * Cached child views kept in each row's tag to avoid repeated findViewById calls.
     */
    protected static class ViewHolder {
        LinearLayout vConvertView;
        View layoutUserAvatar; // 用以显示用户id首字母头像的布局
        ImageView userImageView;
        TextView avatarTextView;
        TextView loginTextView;
        CheckBox userCheckBox;
        TextView firstLetter;
    }

    /**
     * Returns the char value of the uppercased first letter when it is A–Z, else 35, taking the
     * letter from the first non-empty of memo, nickname and full-name pinyin; e.g. full-name
     * pinyin "li" gives 'L' (76), while "9abc" gives 35.
     */
    public int getSectionForPosition(int position) {
        if (!TextUtils.isEmpty(qbUsers.get(position).getMemo())){
            return PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0) >= 'A' && PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0) <= 'Z' ? PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0, 1).toUpperCase().charAt(0) : 35;
        }else if (!TextUtils.isEmpty(qbUsers.get(position).getNickName())) {
            return PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0) >= 'A' && PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0) <= 'Z' ? PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0, 1).toUpperCase().charAt(0) : 35;
        } else if (!TextUtils.isEmpty(qbUsers.get(position).getFullNamePinyin())) {
            return qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) >= 'A' && qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) <= 'Z' ? qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) : 35;
        } else {
            return 35;
        }
    }

    /**
     * Scans rows from the top and returns the index of the first row in the given section, or -1
     * if there is none; e.g. section 76 ('L') matches the first row whose chosen name starts with
     * l or L.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); ++i) {
            String firstLetter = "";
            if (!TextUtils.isEmpty(qbUsers.get(i).getMemo())){
                firstLetter = PinyinUtils.getPingYin(qbUsers.get(i).getMemo())
                        .substring(0, 1);
                // When looking for section 35, a first letter outside A–Z ends the scan at once;
                // otherwise the row falls through to the letter comparison below.
                if (!(PinyinUtils.getPingYin(qbUsers.get(i).getMemo())
                        .substring(0, 1).toUpperCase().charAt(0) >= 'A' && PinyinUtils
                        .getPingYin(qbUsers.get(i).getMemo()).substring(0, 1)
                        .toUpperCase().charAt(0) <= 'Z')
                        && section == 35) {
                    return i;
                }
            }

            else if (!TextUtils.isEmpty(qbUsers.get(i).getNickName())) {
                firstLetter = PinyinUtils.getPingYin(qbUsers.get(i).getNickName())
                        .substring(0, 1);
                if (!(PinyinUtils.getPingYin(qbUsers.get(i).getNickName())
                        .substring(0, 1).toUpperCase().charAt(0) >= 'A' && PinyinUtils
                        .getPingYin(qbUsers.get(i).getNickName()).substring(0, 1)
                        .toUpperCase().charAt(0) <= 'Z')
                        && section == 35) {
                    return i;
                }
            } else if (!TextUtils.isEmpty(qbUsers.get(i).getFullNamePinyin())) {
                firstLetter = qbUsers.get(i).getFullNamePinyin()
                        .substring(0, 1);
                if (!(qbUsers.get(i).getFullNamePinyin()
                        .substring(0, 1).toUpperCase().charAt(0) >= 'A' && qbUsers.get(i)
                        .getFullNamePinyin().substring(0, 1)
                        .toUpperCase().charAt(0) <= 'Z')
                        && section == 35) {
                    return i;
                }
            }

            Log.d("firstLetter", firstLetter);
            // A row with memo, nickname and full-name pinyin all empty belongs to section 35;
            // for any other section it is skipped and the scan goes on.
            if (TextUtils.isEmpty(firstLetter)) {
                if (section == 35) {
                    return i;
                }
                continue;
            }
            // Uppercasing here lets a lowercase pinyin initial match the uppercase section value.
            if (firstLetter.toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

}
