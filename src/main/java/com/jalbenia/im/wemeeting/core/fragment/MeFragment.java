/*
 * Builds the "Me" tab: the signed-in user's name and avatar above four rows that open profile,
 * settings, files and collections screens. onCreate takes the user id from shared preferences and
 * loads the matching user from the local database. onCreateView binds the views and fills them
 * straight away, and onResume queries the user again and refills them so edits made on other
 * screens show on return. When the user has no avatar URL, a coloured text badge built from the
 * name replaces the image.
 */
package com.jalbenia.im.wemeeting.core.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SettingActivity;
import com.jalbenia.im.wemeeting.ui_demo.activity.MyAllFilesActivity;
import com.jalbenia.im.wemeeting.user.activity.MyCollectionsActivity;
import com.jalbenia.im.wemeeting.user.activity.MyUserInfoActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Description : 这是创建 “我” 界面（Fragment）的代码
 */

public class MeFragment extends Fragment implements View.OnClickListener{
    private final static String USER_ID = "userId";
    private static final String TAG = "MeFragment";
    /**
     * Taken from getActivity() in onCreate; it serves for database access, Glide and starting the
     * target activities.
     */
    private Context context;
    private NotificationManager mNotificationManager;
    private LinearLayout detail_info;
    private QbUsersDbManager dbManager;
    /**
     * May be null when the database has no row for userId; initData then leaves the views as
     * inflated.
     */
    private QBUser user;
    private LinearLayout settings_layout, myFile_layout, myCollection_layout;
    private TextView tvVersion;
    private ActionBar actionBar;
    private Toolbar toolbar;
    private ImageView mHeadPhoto;
    private TextView mHeadPhotoTv;
    private TextView mUserName;
    private String userId;

    /**
     * 创建该 fragment 的实例
     *
     * @return MeFragment
     */
    public static MeFragment newInstance() {
        return new MeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Captured first because the database manager below is created from this context.
        this.context = getActivity();
        this.setHasOptionsMenu(true); // 在 Fragment 中，应明确表示要处理选项菜单
        super.onCreate(savedInstanceState);
        // The shared manager receives the application context rather than the activity.
        dbManager = QbUsersDbManager.getInstance(context.getApplicationContext());
        userId = SharedPreferencesUtil.getQbUser().getId();
        user = dbManager.getUserById(userId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queried again on every resume so name or avatar changes made on other screens appear. On
        // first display initData therefore runs twice, once from initViews and once here.
        user = dbManager.getUserById(userId);
        initData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_me, container, false);
        initViews(view);
        return view;
    }

    /**
     * Needs the views bound by initViews; both callers run after onCreateView.
     */
    private void initData() {
        if (user != null) {

            mUserName.setText(user.getFullName());
            if (TextUtils.isEmpty(user.getAvatar())) {

                String fullname = user.getFullName();
                // Keeps only the last two characters for the badge: "Zhang Wei" becomes "ei",
                // while names of one or two characters stay whole.
                if (fullname != null && fullname.length() > 2) {
                    fullname = fullname.substring(fullname.length() - 2, fullname.length());
                }
                String inName = fullname;
                if (inName != null) {

                    // The colour is derived from the badge text's hash, so the same text always
                    // gets the same colour.
                    int remainder = UiUtils.getCircleColor(inName.hashCode());
                    ((GradientDrawable) mHeadPhotoTv.getBackground()).setColor(remainder);

                    mHeadPhotoTv.setText(inName);
                }
                mHeadPhoto.setVisibility(View.GONE);
                mHeadPhotoTv.setVisibility(View.VISIBLE);
            } else {
                // With an avatar present the small version is loaded, with the same icon shown
                // while loading and on failure.
                RequestOptions options = new RequestOptions();
                options.error(R.drawable.icon_dialog_1v1);
                options.placeholder(R.drawable.icon_dialog_1v1);
                Glide.with(context)
                        .load(user.getSmallAvatar())
                        .apply(options)
                        .into(mHeadPhoto);
                mHeadPhoto.setVisibility(View.VISIBLE);
                mHeadPhotoTv.setVisibility(View.GONE);
            }
        }
    }

    private void initViews(View view) {
        mHeadPhoto = (ImageView) view.findViewById(R.id.image_avatar);
        mHeadPhotoTv = (TextView) view.findViewById(R.id.default_avatar);
        mUserName = (TextView) view.findViewById(R.id.user_name);
        detail_info = (LinearLayout) view.findViewById(R.id.info_details);

        settings_layout = (LinearLayout) view.findViewById(R.id.layout_settings);
        myFile_layout = (LinearLayout) view.findViewById(R.id.layout_myFile);
        myCollection_layout = (LinearLayout) view.findViewById(R.id.layout_myCollection);

        detail_info.setOnClickListener(this);

        settings_layout.setOnClickListener(this);
        myFile_layout.setOnClickListener(this);
        myCollection_layout.setOnClickListener(this);

        initData();
    }

    private void initActionBar() {
        actionBar = ((AppCompatActivity) context).getDelegate().getSupportActionBar();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by the id of the clicked row; ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.info_details:
                MyUserInfoActivity.start(context);
                break;
            case R.id.layout_settings:
                SettingActivity.start(context);
                break;
            case R.id.layout_myFile:
                MyAllFilesActivity.start(context);
                break;
            case R.id.layout_myCollection:
                MyCollectionsActivity.start(context);
                break;

        }
    }

}
