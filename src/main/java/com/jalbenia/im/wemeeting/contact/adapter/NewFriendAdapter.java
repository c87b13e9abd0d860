/*
 * Binds friend requests to rows and lets the signed-in user act on them from either side. When
 * myUserId is the recipient, the row shows the applicant, the request description and an accept
 * button. When myUserId sent the request, the row shows the recipient, a fixed label and a button
 * that opens SayHelloActivity. Which status view is visible depends on that person's type as
 * stored in QbUsersDbManager. Accepting calls WeMeetingContactsManager.updateFriendStatus. On
 * success it updates the request and both local stores, opens a chat with the applicant and
 * finishes the hosting Activity. Certain error codes log out or offer to send a new request.
 */
package com.jalbenia.im.wemeeting.contact.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalbenia.im.chat.model.QBUserType;
import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBFriendRequestTime;
import com.jalbenia.im.contacts.model.QBFriendsRequest;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.LocalContactsDbManager;
import com.jalbenia.im.db.QbFriendsRequestDbManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.contact.activity.SayHelloActivity;
import com.jalbenia.im.wemeeting.core.activity.MainActivity;
import com.jalbenia.im.wemeeting.ui.view.CommonDialog;
import com.jalbenia.im.wemeeting.ui_demo.widget.RoundAngleImageView;
import com.jalbenia.im.wemeeting.utils.FastTwiceClickListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.util.ArrayList;
import java.util.List;

public class NewFriendAdapter extends BaseAdapter {

    /**
     * Passed to UserManager.logout when the server reports code 10004.
     */
    static final String TAG = "NewFriendAdapter";

    Context context;
    /**
     * Held by reference. The accept callback writes the new status back into the item at its
     * position before saving it.
     */
    List<QBFriendsRequest.FriendRequestDatasBean> allList;
    /**
     * Reassigned from QbUsersDbManager.getInstance on every getView. The accept callback reads it
     * later.
     */
    QbUsersDbManager dbManager;
    /**
     * Compared with each request's userId and applicantUserId to decide which side of the request
     * the row shows.
     */
    private String myUserId;

    public NewFriendAdapter(Context context, List<QBFriendsRequest.FriendRequestDatasBean> allList, String myUserId) {
        super();
        this.context = context;
        this.allList = allList;
        this.myUserId = myUserId;
    }

    @Override
    public int getCount() {
        return allList.size();
    }

    @Override
    public Object getItem(int position) {
        return allList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Declared final so that the click listeners and the server callback below can update this
        // row's status views.
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_friend, null);
            viewHolder = new ViewHolder();
            viewHolder.imgAvatar = (RoundAngleImageView) convertView.findViewById(R.id.img_avatar);
            viewHolder.tvAvatar = (TextView) convertView.findViewById(R.id.tv_avatar);
            viewHolder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
            viewHolder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
            viewHolder.tvStatus0 = (TextView) convertView.findViewById(R.id.tv_status0);
            viewHolder.tvStatus1 = (TextView) convertView.findViewById(R.id.tv_status1);
            viewHolder.tvStatus2 = (TextView) convertView.findViewById(R.id.tv_status2);
            viewHolder.tvStatus3 = (TextView) convertView.findViewById(R.id.tv_status3);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        dbManager = QbUsersDbManager.getInstance(context);
        if (allList != null && allList.size() > 0) {

            // This branch handles a received request: the recipient userId is myUserId and the
            // applicant is someone else. A request where both ids equal myUserId, or where neither
            // does, matches neither branch and is returned without binding.
            if (allList.get(position).getUserId().equals(myUserId) &&
                    !allList.get(position).getApplicantUserId().equals(myUserId)) {

                // The stored copy of the applicant. Its type chooses the status view, and its id
                // is the one sent to the server on accept.
                final QBUser user = dbManager.getUserById(allList.get(position).getApplicantUserId());
                // The badge holds the last two characters of the applicant's full name, so "Chen
                // Wei" becomes "ei". Its color comes from the hash of those characters.
                if (TextUtils.isEmpty(allList.get(position).getApplicantUserX().getAvatar())) {
                    String name = allList.get(position).getApplicantUserX().getFullName();
                    if (name.length() > 2)
                        name = name.substring(name.length() - 2, name.length());
                    int color = UiUtils.getCircleColor(name.hashCode());

                    // mutate() keeps this row's badge color from leaking into other rows that
                    // share the drawable.
                    GradientDrawable drawable = (GradientDrawable) viewHolder.tvAvatar.getBackground().mutate();
                    drawable.setColor(color);
                    viewHolder.tvAvatar.setText(name);

                    viewHolder.imgAvatar.setVisibility(View.GONE);
                    viewHolder.tvAvatar.setVisibility(View.VISIBLE);
                } else {
                    // The same icon serves as placeholder while loading and as the image when
                    // loading fails.
                    RequestOptions options = new RequestOptions();
                    options.error(R.drawable.icon_dialog_1v1);
                    options.placeholder(R.drawable.icon_dialog_1v1);
                    Glide.with(context)
                            .load(allList.get(position).getApplicantUserX().getAvatar())
                            .apply(options)
                            .into(viewHolder.imgAvatar);

                    viewHolder.imgAvatar.setVisibility(View.VISIBLE);
                    viewHolder.tvAvatar.setVisibility(View.GONE);
                }
                viewHolder.tv1.setText(allList.get(position).getApplicantUserX().getFullName());
                viewHolder.tv2.setText(allList.get(position).getDescriptionX());

                // FRIEND shows only tvStatus2 with the grey added label. Any other type shows only
                // the accept button tvStatus0.
                if (user.getType() == QBUserType.FRIEND) {
                    viewHolder.tvStatus0.setVisibility(View.GONE);
                    viewHolder.tvStatus1.setVisibility(View.GONE);
                    viewHolder.tvStatus2.setVisibility(View.VISIBLE);
                    viewHolder.tvStatus3.setVisibility(View.GONE);
                    viewHolder.tvStatus2.setText("已添加");
                    viewHolder.tvStatus2.setTextColor(Color.parseColor("#999999"));
                } else {
                    viewHolder.tvStatus0.setVisibility(View.VISIBLE);
                    viewHolder.tvStatus1.setVisibility(View.GONE);
                    viewHolder.tvStatus2.setVisibility(View.GONE);
                    viewHolder.tvStatus3.setVisibility(View.GONE);
                }

                // The status code "1" sent here is the same value written to the stored request
                // once the server confirms.
                viewHolder.tvStatus0.setOnClickListener(new FastTwiceClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        WeMeetingContactsManager.getInstance().updateFriendStatus(user.getId(),
                                "1", null,
                                new QBEntityCallback<QBFriendRequestTime>() {
                                    @Override
                                    public void onSuccess(QBFriendRequestTime time, Bundle bundle) {
                                        // A callback that arrives while isTimeEnabled() is false
                                        // is ignored.
                                        if (!isTimeEnabled()) {
                                            return;
                                        }
                                        // Success needs a message and no error. Otherwise nothing
                                        // changes on screen or in storage.
                                        if (time.getMessage() != null && time.getError() == null) {
                                            Log.d("time success", time.getMessage().toString());

                                            // The row is updated first. Then the stored request
                                            // is marked agreed and both local stores mark the
                                            // applicant FRIEND, so later binds and the new-request
                                            // count see them as added. The chat opens last.
                                            viewHolder.tvStatus0.setVisibility(View.GONE);
                                            viewHolder.tvStatus2.setVisibility(View.VISIBLE);
                                            viewHolder.tvStatus2.setText("已添加");
                                            viewHolder.tvStatus2.setTextColor(Color.parseColor("#999999"));
                                            //同意添加好友

                                            allList.get(position).setStatusX("1");
                                            QbFriendsRequestDbManager.getInstance(context).saveRequsest(allList.get(position));
                                            dbManager.updateUserStatus(allList.get(position).getApplicantUserId(),
                                                    QBUserType.FRIEND);
                                            LocalContactsDbManager.getInstance(context).updateUserStatus(allList.get(position).getApplicantUserId(),
                                                    QBUserType.FRIEND.getCode());
                                            // The chat starts with a one-element list holding the
                                            // applicant embedded in the request, not the stored
                                            // user.
                                            ArrayList<QBUser> selectedUsers = new ArrayList<>();
                                            selectedUsers.add(allList.get(position).getApplicantUserX());
                                            // The context must be an Activity, because it is cast
                                            // so it can be finished once the chat has started.
                                            MainActivity.startNewChat(context, selectedUsers);
                                            ((Activity) context).finish();
                                        }
                                    }

                                    @Override
                                    public void onError(QBResponseException e, Bundle bundle) {
                                        // Code 10004 logs out through UserManager using
                                        // App.context rather than the adapter's context. Code
                                        // 31201 opens showDialog for the applicant. The server
                                        // message is toasted in every error case, these two
                                        // included.
                                        if (e.getErrorCode() == 10004) {
                                            UserManager.logout(App.context, TAG);
                                        }
                                        if (e.getErrorCode() == 31201) {
                                            showDialog(user.getId());
                                        }
                                        Toaster.shortToast(e.getMessage());
                                    }
                                });
                    }
                });
            } else if (allList.get(position).getApplicantUserId().equals(myUserId) &&
                    !allList.get(position).getUserId().equals(myUserId)) {
                // This branch handles a sent request: the other party is userId, and their stored
                // copy decides which button shows.
                QBUser user = dbManager.getUserById(allList.get(position).getUserId());
                // Avatar handling matches the received branch but uses the recipient's data, so a
                // two-character badge or a Glide image.
                if (TextUtils.isEmpty(allList.get(position).getUserX().getAvatar())) {
                    String name = allList.get(position).getUserX().getFullName();
                    if (name.length() > 2)
                        name = name.substring(name.length() - 2, name.length());
                    int color = UiUtils.getCircleColor(name.hashCode());

                    GradientDrawable drawable = (GradientDrawable) viewHolder.tvAvatar.getBackground().mutate();
                    drawable.setColor(color);
                    viewHolder.tvAvatar.setText(name);

                    viewHolder.imgAvatar.setVisibility(View.GONE);
                    viewHolder.tvAvatar.setVisibility(View.VISIBLE);
                } else {
                    RequestOptions options = new RequestOptions();
                    options.error(R.drawable.icon_dialog_1v1);
                    options.placeholder(R.drawable.icon_dialog_1v1);
                    Glide.with(context)
                            .load(allList.get(position).getUserX().getAvatar())
                            .apply(options)
                            .into(viewHolder.imgAvatar);

                    viewHolder.imgAvatar.setVisibility(View.VISIBLE);
                    viewHolder.tvAvatar.setVisibility(View.GONE);
                }
                viewHolder.tv1.setText(allList.get(position).getUserX().getFullName());
                // The second line is fixed text here instead of the request description.
                viewHolder.tv2.setText("可添加为好友");

                // STRANGER shows the add button tvStatus1. APPLYING shows tvStatus3. FRIEND shows
                // tvStatus2 with the grey label. Any other type leaves visibility as the recycled
                // row had it.
                if (user.getType() == QBUserType.STRANGER) {
                    viewHolder.tvStatus1.setVisibility(View.VISIBLE);
                    viewHolder.tvStatus0.setVisibility(View.GONE);
                    viewHolder.tvStatus2.setVisibility(View.GONE);
                    viewHolder.tvStatus3.setVisibility(View.GONE);
                } else if (user.getType() == QBUserType.APPLYING) {
                    viewHolder.tvStatus1.setVisibility(View.GONE);
                    viewHolder.tvStatus0.setVisibility(View.GONE);
                    viewHolder.tvStatus2.setVisibility(View.GONE);
                    viewHolder.tvStatus3.setVisibility(View.VISIBLE);
                } else if (user.getType() == QBUserType.FRIEND) {
                    viewHolder.tvStatus0.setVisibility(View.GONE);
                    viewHolder.tvStatus1.setVisibility(View.GONE);
                    viewHolder.tvStatus2.setVisibility(View.VISIBLE);
                    viewHolder.tvStatus3.setVisibility(View.GONE);
                    viewHolder.tvStatus2.setText("已添加");
                    viewHolder.tvStatus2.setTextColor(Color.parseColor("#999999"));
                }
                // Re-enabled on each bind because a tap disables it. The button stays disabled on
                // this row view until getView runs again, which blocks repeated taps while
                // SayHelloActivity opens.
                viewHolder.tvStatus1.setEnabled(true);
                viewHolder.tvStatus1.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        viewHolder.tvStatus1.setEnabled(false);
                        // The memo comes from the user embedded in the request, not from the local
                        // database.
                        SayHelloActivity.start(context, allList.get(position).getUserId(), allList.get(position).getUserX().getMemo());
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Parses str as a long and returns 0 on any failure. "42" gives 42, while "abc", "" or null
     * give 0, so a literal "0" cannot be told apart from a failure.
     */
    public static long toLong(String str) {
        long result = 0;
        try {
            result = Long.parseLong(str);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Child views cached per row. tvStatus0 accepts a request, tvStatus1 opens a greeting,
     * tvStatus2 shows the added state and tvStatus3 is shown for APPLYING.
     */
    class ViewHolder {
        RoundAngleImageView imgAvatar;
        TextView tvAvatar;
        TextView tv1, tv2;
        TextView tvStatus0, tvStatus1, tvStatus2, tvStatus3;
    }

    /**
     * Builds a CommonDialog from change_userinfo_dialog with a fixed title. Its positive button
     * opens SayHelloActivity for userId with a null memo and then dismisses the dialog.
     */
    final void showDialog(final String userId) {
        final CommonDialog dialog = new CommonDialog(context, R.layout.change_userinfo_dialog);
        dialog.setTitle("朋友请求已过期，请主动添加对方");
        dialog.setPositiveBtnListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                SayHelloActivity.start(context, userId, null);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
