/*
 * Shows a contact list grouped under letter headers, with a name, an avatar and an optional
 * identity tag on each row. getSectionForPosition turns a user into a section code: the upper-case
 * first pinyin letter of the memo, else of the nickname, else of the full-name pinyin, or 35 for
 * anything else. getPositionForSection scans from the top for the first row with a given code.
 * getView shows a header only on that first row and hides the divider above the next section, so
 * the grouping only looks right when the list is ordered by section. The current user, read from
 * SharedPreferencesUtil, gets a "me" tag, and the row matching ownerId gets an owner tag.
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
import com.jalbenia.im.core.utils.ResourceUtils;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.dialog.model.QBChatDialog;
import com.jalbenia.im.dialog.utils.QbDialogUtils;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.core.utils.PinyinUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class UsersAdapter extends BaseListAdapter<QBUser> {

    /**
     * Same list object given to the constructor; the section lookups and the divider check index
     * it directly, while getPositionForSection bounds its loop with the base class's getCount().
     */
    private List<QBUser> qbUsers;

    private String nickName = "";

    private String chatUserId;
    /**
     * Compared with each row's id to show the owner tag; it stays null with the two-argument
     * constructor, so no row matches it.
     */
    private String ownerId;
    /**
     * When non-null, row names come from QbDialogUtils.getUserName instead of memo or full name.
     */
    private QBChatDialog dialog;



    public UsersAdapter(Context context, List<QBUser> coll) {
        super(context, coll);
        qbUsers = coll;
    }

    public UsersAdapter(Context context, List<QBUser> coll, String ownerId, QBChatDialog dialog){
        super(context, coll);
        qbUsers = coll;
        this.ownerId = ownerId;
        this.dialog = dialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Standard holder pattern: views are looked up once per inflated row and cached in its
        // tag, and recycled rows reuse that holder.
        ViewHolder viewHolder = null;
        final QBUser qbUser = getItem(position);



        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_user, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.firstLetter = (TextView) convertView.findViewById(R.id.first_letter);
            viewHolder.layoutUserAvatar = convertView.findViewById(R.id.layout_user_avatar);
            viewHolder.userImageView = (ImageView) convertView.findViewById(R.id.image_user);
            viewHolder.avatarTextView = (TextView) convertView.findViewById(R.id.default_user_avatar);
            viewHolder.loginTextView = (TextView) convertView.findViewById(R.id.text_user_login);
            viewHolder.userCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox_user);
            viewHolder.tvIdentity = (TextView) convertView.findViewById(R.id.tv_identity);
            viewHolder.line = convertView.findViewById(R.id.line);
            convertView.setTag(viewHolder);
            

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Example: rows with no memo or nickname and full-name pinyin "li", "liu" and "wang" get
        // sections 76, 76 and 87. Row 1 asks for section 76, gets 0 back, and hides its header.
        // Row 2 is the first row with 87 and shows "W".
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            viewHolder.firstLetter.setVisibility(View.VISIBLE);
            // 35 is '#', the section for names not starting with a Latin letter
            if (section == 35) {
                viewHolder.firstLetter.setText("#");
            } else{
                // The letter is picked from the same source order as getSectionForPosition, so the
                // header text agrees with the section the row was grouped by.
                if(!TextUtils.isEmpty(qbUser.getMemo())){
                    viewHolder.firstLetter.setText(PinyinUtils.getPingYin(qbUser.getMemo()).substring(0,1).toUpperCase());
                }else{
                    if(!TextUtils.isEmpty(qbUser.getNickName())) {
                        viewHolder.firstLetter.setText(PinyinUtils.getPingYin(qbUser.getNickName()).substring(0, 1).toUpperCase());
                    }else {
                        if(!TextUtils.isEmpty(qbUser.getFullNamePinyin())){
                            viewHolder.firstLetter.setText(qbUser.getFullNamePinyin().substring(0, 1).toUpperCase());
                        }
                    }
                }

            }
        } else {
            viewHolder.firstLetter.setVisibility(View.GONE);
        }

        // Reset on every bind, because a recycled row may still show the previous user's tag.
        viewHolder.tvIdentity.setVisibility(View.GONE);
        if(dialog!=null){
            viewHolder.loginTextView.setText(QbDialogUtils.getUserName(dialog, qbUser));
        }else {
            if (!TextUtils.isEmpty(qbUser.getMemo())) {
                viewHolder.loginTextView.setText(qbUser.getMemo());
            } else {
                viewHolder.loginTextView.setText(qbUser.getFullName());
            }
        }
        viewHolder.loginTextView.setTextColor(ResourceUtils.getColor(R.color.text_color_black));

        // False here means the row is the logged-in user. The owner check runs after it, so a
        // current user who is also the owner shows the owner text.
        if(!isAvailableForSelection(qbUser)){
            viewHolder.tvIdentity.setVisibility(View.VISIBLE);
            viewHolder.tvIdentity.setText("我");
        }

        if(qbUser.getId().equals(ownerId)){
            viewHolder.tvIdentity.setVisibility(View.VISIBLE);
            viewHolder.tvIdentity.setText("群主");
        }

        // A picture is loaded when an avatar is set or the full name is empty; the request uses
        // the small avatar URL, and the default icon covers loading and errors.
        if (!TextUtils.isEmpty(qbUser.getAvatar()) || TextUtils.isEmpty(qbUser.getFullName())) {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.error(R.drawable.icon_dialog_1v1);
            requestOptions.placeholder(R.drawable.icon_dialog_1v1);
            Glide.with(context).load(qbUser.getSmallAvatar()).apply(requestOptions).into(viewHolder.userImageView);
            viewHolder.userImageView.setVisibility(View.VISIBLE);
            viewHolder.avatarTextView.setVisibility(View.GONE);
        } else {
            // Initials are the last two characters of the full name, e.g. "Alexander" becomes
            // "er". Names of one or two characters are used whole.
            String name = qbUser.getFullName();
            if (name.length() > 2) {
                name = name.substring(name.length() - 2, name.length());
            }
            // The colour comes from the hash of those characters, so the same initials always get
            // the same colour.
            int color = UiUtils.getCircleColor(name.hashCode());
            // mutate() gives this row's background its own state, so setting its colour does not
            // recolour other rows built from the same drawable.
            GradientDrawable drawable = (GradientDrawable) viewHolder.avatarTextView.getBackground().mutate();
            drawable.setColor(color);
            viewHolder.avatarTextView.setText(name);
            viewHolder.userImageView.setVisibility(View.GONE);
            viewHolder.avatarTextView.setVisibility(View.VISIBLE);
        }

        viewHolder.userCheckBox.setVisibility(View.GONE);
        
        // The divider is hidden on the last row and on any row whose next row starts a new
        // section. For example, with sections 76, 76 and 87, only row 0 keeps its divider.
        viewHolder.line.setVisibility(View.VISIBLE);
        if (position < qbUsers.size() - 1) {
            // Despite the name, this holds the next row's position, not a section code.
            int nextSection = position + 1;
            if (nextSection == getPositionForSection(getSectionForPosition(nextSection))) {
                viewHolder.line.setVisibility(View.GONE);
            }
        }else {
            viewHolder.line.setVisibility(View.GONE);
        }


        return convertView;
    }

    static protected class ViewHolder {
        ImageView userImageView;
        View layoutUserAvatar;

        TextView avatarTextView;
        TextView loginTextView;
        CheckBox userCheckBox;
        TextView firstLetter;
        TextView tvIdentity;
        View line;
    }

    /**
     * Compares ids with the stored current user. It returns false when none is stored.
     */
    protected boolean isUserMe(QBUser user) {
        if(SharedPreferencesUtil.getQbUser()!=null){
            return SharedPreferencesUtil.getQbUser().getId().equals(user.getId());
        }
        return false;
    }

    /**
     * Returns false for a null user or for the logged-in user. It returns true when no current
     * user is stored or its id is null.
     */
    protected boolean isAvailableForSelection(QBUser user) {
        if (user == null) {
            return false;
        }
        QBUser currentUser = SharedPreferencesUtil.getQbUser();
        return currentUser == null || currentUser.getId() == null || !currentUser.getId().equals(user.getId());
    }

    /**
     * Returns the character code of the chosen letter, e.g. full-name pinyin "wang" gives 'W',
     * which is 87. It returns 35 when the first character is outside A–Z, or when memo, nickname
     * and full-name pinyin are all empty.
     */
    public int getSectionForPosition(int position) {
        if(!TextUtils.isEmpty(qbUsers.get(position).getMemo())){
            if(PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0,1).toUpperCase().charAt(0) >= 'A'
                    && PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0,1).toUpperCase().charAt(0) <= 'Z'){
                return PinyinUtils.getPingYin(qbUsers.get(position).getMemo()).substring(0,1).toUpperCase().charAt(0);
            }else {
                return 35;
            }
        }else{
            if(!TextUtils.isEmpty(qbUsers.get(position).getNickName())){
                if(PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0,1).toUpperCase().charAt(0) >= 'A'
                        && PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0,1).toUpperCase().charAt(0) <= 'Z'){
                    return PinyinUtils.getPingYin(qbUsers.get(position).getNickName()).substring(0,1).toUpperCase().charAt(0);
                }else {
                    return 35;
                }
            }else {
                if(!TextUtils.isEmpty(qbUsers.get(position).getFullNamePinyin())) {
                    if (qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) >= 'A'
                            && qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0) <= 'Z') {
                        return qbUsers.get(position).getFullNamePinyin().substring(0, 1).toUpperCase().charAt(0);
                    } else {
                        return 35;
                    }
                }
            }
        }

        return 35;
    }

    /**
     * A linear scan from the top that returns the first matching row, or -1 when none matches;
     * getView never sees -1 as equal to a position, so a header is simply hidden then. It runs up
     * to twice per bound row, so binding costs grow with list length.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = "";
            if(qbUsers.get(i)!=null && !TextUtils.isEmpty(qbUsers.get(i).getMemo())) {
                if ((PinyinUtils.getPingYin(qbUsers.get(i).getMemo()).substring(0,1).toUpperCase().charAt(0) < 'A'
                        || PinyinUtils.getPingYin(qbUsers.get(i).getMemo()).substring(0,1).toUpperCase().charAt(0) > 'Z')
                        && section == 35) {
                    return i;
                }
                sortStr = PinyinUtils.getPingYin(qbUsers.get(i).getMemo()).substring(0,1);
            } else if(qbUsers.get(i)!=null && !TextUtils.isEmpty(qbUsers.get(i).getNickName())){
                if ((PinyinUtils.getPingYin(qbUsers.get(i).getNickName()).substring(0,1).toUpperCase().charAt(0) < 'A'
                        || PinyinUtils.getPingYin(qbUsers.get(i).getNickName()).substring(0,1).toUpperCase().charAt(0) > 'Z')
                        && section == 35) {
                    return i;
                }
                sortStr = PinyinUtils.getPingYin(qbUsers.get(i).getNickName()).substring(0,1);
            }else if(qbUsers.get(i)!=null && !TextUtils.isEmpty(qbUsers.get(i).getFullNamePinyin())){
                if ((qbUsers.get(i).getFullNamePinyin().substring(0,1).toUpperCase().charAt(0) < 'A'
                        || qbUsers.get(i).getFullNamePinyin().substring(0,1).toUpperCase().charAt(0) > 'Z')
                        && section == 35) {
                    return i;
                }
                sortStr = qbUsers.get(i).getFullNamePinyin().substring(0,1);
            }else if(qbUsers.get(i)!=null && section == 35){
                return i;
            }
            Log.d("firstLetter", sortStr);
            // Null rows leave sortStr empty and are skipped. Otherwise the upper-case first letter
            // is compared directly against the section's character code.
            if (!TextUtils.isEmpty(sortStr) && sortStr.toUpperCase().charAt(0) == section){

                return i;
            }
        }
        return -1;
    }

}
