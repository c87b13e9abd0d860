/*
 * Shows the profile of a contact identified by a phone number from the launch intent, reading the
 * name and avatar from the local contacts database. onCreate reads the number, then initViews
 * wires the toolbar, the phone popup and the invite action and calls buildUserInfo to fill the
 * views. When the contact has no avatar URL, a text avatar of up to two characters is shown and
 * also rendered to a PNG, so a tap on the avatar can open it in the image viewer. Otherwise the
 * URL is loaded with Glide and handed to the viewer. Tapping the phone field opens a bottom popup
 * that calls or copies the number.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalbenia.im.contacts.WeMeetingContactsManager;
import com.jalbenia.im.contacts.model.QBContact;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UiUtils;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.LocalContactsDbManager;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.core.utils.PermissionHelper;
import com.jalbenia.im.core.utils.PermissionsChecker;
import com.jalbenia.im.wemeeting.utils.qb.DensityUtils;
import com.bumptech.glide.Glide;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 联系人
 *
 */
public class UserInfoNotRegisteActivity extends SwipeBackBaseActivity {
    /**
     * Log tag, also passed to UserManager.logout when the invite fails with error code 10004.
     */
    static final String TAG = UserInfoNotRegisteActivity.class.getSimpleName();
    private TextView textUserName;
    private LinearLayout parentUserInfo;
    private TextView tv_userInfo;
    private SimpleToolBar toolBar;
    /**
     * Phone number from the "phone" intent extra; it is the database lookup key, the invite
     * target, the dialed number and the copied text.
     */
    String phone;
    private LocalContactsDbManager dbManager;
    private TextView tvPhone;
    private TextView textAvatar;
    private ImageView imageAvatar;
    private TextView tvInvite;
    private View rootView;

    /**
     *
     * @param phone 手机号
     */
    public static void start(Context context, String phone) {
        // The "phone" key must match the one read in onCreate.
        Intent intent = new Intent(context, UserInfoNotRegisteActivity.class);
        intent.putExtra("phone", phone);
        context.startActivity(intent);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_not_registe);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        phone = getIntent().getStringExtra("phone");
        dbManager = LocalContactsDbManager.getInstance(getApplicationContext());
        initViews();
        // The checker is created after initViews. This works because only the popup's call handler
        // reads it, and that handler runs on a later tap.
        checker = new PermissionsChecker(getApplicationContext());
    }

    private PermissionsChecker checker;

    @Override
    public void onSessionCreated(boolean success) {
        // Only logs the result; nothing on this screen depends on the session.
        Log.e(TAG, "onSessionCreated=" + success);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return findViewById(R.id.layout_root);
    }

    private void initViews() {
        toolBar = (SimpleToolBar) _findViewById(R.id.toolbar);
        toolBar.setMainTitle("个人信息");
        toolBar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imageAvatar = (ImageView) _findViewById(R.id.image_avatar);
        textAvatar = (TextView) _findViewById(R.id.default_avatar);
        textUserName = (TextView) _findViewById(R.id.text_name);
        tvPhone = (TextView) _findViewById(R.id.tv_phone);
        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow();
            }
        });
        parentUserInfo = (LinearLayout) _findViewById(R.id.parent_user_info);
        tvInvite = (TextView) _findViewById(R.id.tv_invite_friend);
        tvInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the invite for the current number; the success toast or the logout happens
                // later, in the callback.
                WeMeetingContactsManager.getInstance().sendInvite(phone, new QBEntityCallback() {
                    @Override
                    public void onSuccess(Object o, Bundle bundle) {
                        Toaster.shortToast("邀请成功！");
                    }

                    @Override
                    public void onError(QBResponseException e, Bundle bundle) {
                        // On error code 10004 the user is logged out, and the error message is
                        // still shown as a toast afterwards.
                        if (e.getErrorCode() == 10004) {
                            UserManager.logout(App.context, TAG);
                        }
                        Toaster.shortToast(e.getMessage());
                    }
                });
            }
        });
        buildUserInfo();
    }

    PopupWindow mPopupWindow;

    /**
     * Builds the phone action popup. The content view is inflated anew on each call, while the
     * PopupWindow is created once and reused. It is shown at the bottom of the decor view, and the
     * click listeners are attached after showing, which works because they are only read on later
     * taps.
     */
    final void showPopupWindow() {
        View popView = View.inflate(this, R.layout.popup_user_phone, null);
        LinearLayout layoutCall = (LinearLayout) popView.findViewById(R.id.layout_call);
        LinearLayout layoutCopy = (LinearLayout) popView.findViewById(R.id.layout_copy);
        LinearLayout layout_root = (LinearLayout) popView.findViewById(R.id.popup);
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(this);
            //设置SelectPicPopupWindow弹出窗体的宽
            mPopupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            //设置SelectPicPopupWindow弹出窗体的高
            mPopupWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
            // A non-null background drawable lets the focusable popup be dismissed by an outside
            // touch or the back key on older platform versions.
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setFocusable(true); // 设置SelectPicPopupWindow弹出窗体可点击
            mPopupWindow.setOutsideTouchable(true);
        }
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.popup_from_bottom);
        // The slide-in animation runs on the inner panel, not on the full-screen window.
        layout_root.startAnimation(animation);
        mPopupWindow.setContentView(popView);
        rootView = getWindow().getDecorView();
        mPopupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        layoutCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or null number shows an error toast instead of dialing; this handler
                // never dismisses the popup.
                if (!TextUtils.isEmpty(phone)) {
                    // ACTION_CALL dials at once, without the dialer confirmation, and needs the
                    // CALL_PHONE permission, which is asked for first when it is missing.
                    if (checker.lacksPermissions(Manifest.permission.CALL_PHONE)) {
                        // 1413 is the request code given to the permission request. The handler
                        // returns without calling, so the user must tap again after granting.
                        new PermissionHelper(UserInfoNotRegisteActivity.this).permissionsCheck(Manifest.permission.CALL_PHONE, 1413);
                        return;
                    }
                    Intent phoneIntent = new Intent(
                            "android.intent.action.CALL", Uri.parse("tel:" + phone));
                    startActivity(phoneIntent);
                } else {
                    Toaster.shortToast("ERROR！");
                }

            }
        });

        layoutCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip is labeled "phone"; the popup is dismissed only after the copy and the
                // toast.
                cmb.setPrimaryClip(ClipData.newPlainText("phone", phone));
                Toaster.shortToast("复制成功");
                mPopupWindow.dismiss();
            }
        });
        //触摸背景的时候销毁popu
        popView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup root fills the screen, so taps that no child handles land here and
                // close the popup.
                mPopupWindow.dismiss();
            }
        });
    }


    /**
     * What the image viewer opens on an avatar tap: the generated PNG path for a text avatar, or
     * the avatar URL otherwise. It keeps its initial value when no contact matches the number.
     */
    String avatarPath = "";

    /**
     * Looks up the contact by phone and fills the name, avatar and phone views. When no row
     * matches, the views keep their layout defaults, but the avatar click handlers are still
     * attached.
     */
    private void buildUserInfo() {
        QBContact userEntity = new QBContact();

        userEntity = dbManager.getContactByPhone(phone);
        if (null != userEntity) {
            Log.d("---999", userEntity.toString());
            textUserName.setText(userEntity.getFullName());
            if (TextUtils.isEmpty(userEntity.getAvatar())) {
                String avatar = userEntity.getFullName();
                // Names longer than two characters keep only the last two, e.g. "王小明" becomes
                // "小明"; names of two characters or fewer are used whole.
                if (userEntity.getFullName().length() > 2) {
                    avatar = userEntity.getFullName().substring(userEntity.getFullName().length() - 2, userEntity.getFullName().length());
                }
                // The color comes from the hash of the shown text, so the same text always gets
                // the same color; getLocalFilePath derives the file's color the same way from the
                // same string.
                int color = UiUtils.getCircleColor(avatar.hashCode());
                // Assumes the text view's background is a GradientDrawable, whose fill color is
                // replaced in place.
                GradientDrawable drawable = (GradientDrawable) textAvatar.getBackground();
                drawable.setColor(color);
                textAvatar.setText(avatar);
                imageAvatar.setVisibility(View.GONE);
                textAvatar.setVisibility(View.VISIBLE);
                // Renders the same text to a file so the viewer has an image to open.
                avatarPath = getLocalFilePath(avatar);
            } else {
                Glide.with(this).load(userEntity.getAvatar()).into(imageAvatar);
                imageAvatar.setVisibility(View.VISIBLE);
                textAvatar.setVisibility(View.GONE);
                avatarPath = userEntity.getAvatar();
            }

            tvPhone.setText(phone);
            addUserInfo();
        }

        textAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both avatar views open the viewer at index 0 with whatever avatarPath holds at
                // tap time.
                ShowImagePagerActivity.start(UserInfoNotRegisteActivity.this, 0, avatarPath);
            }
        });

        imageAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowImagePagerActivity.start(UserInfoNotRegisteActivity.this, 0, avatarPath);
            }
        });
    }

    private void addUserInfo() {
    }

    /**
     * 生成本地头像图片
     *
     * @param name
     * @return
     */
    public String getLocalFilePath(String name) {

        // Draws the name in white at the center of a square, screen-wide bitmap filled with the
        // hash-derived color. It saves the bitmap as temp2.png in FileUtils.getImgPath(),
        // replacing the previous file, and returns the absolute path. If storage is not mounted or
        // writing fails, the exception is printed and the initial empty path is returned.
        String filePath = "";
        int color = UiUtils.getCircleColor(name.hashCode());
        int width = DensityUtils.getScreenWidth(this);
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        // Text size is a quarter of the width, e.g. 270 px on a 1080 px wide screen.
        paint.setTextSize(width / 4);
        paint.setColor(Color.parseColor("#ffffff"));
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Font metrics top is negative and bottom positive, so this baseline centers the glyph box
        // vertically. With width 1080, top -250 and bottom 60, the baseline is (1080 - 60 + 250) /
        // 2 = 635.
        int baseline = (width - fontMetrics.bottom - fontMetrics.top) / 2;
        // 设置文字居中
        paint.setTextAlign(Paint.Align.CENTER);
        // With center alignment, x is the horizontal middle of the text.
        canvas.drawText(name, width / 2, baseline, paint);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File f = new File(FileUtils.getImgPath(), "temp2.png");
                FileOutputStream fOut = new FileOutputStream(f);
                filePath = f.getAbsolutePath();
                try {
                    // PNG is lossless, so compress ignores the quality value 90.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                    fOut.flush();
                } finally {
                    // The finally block closes the stream even when compress or flush throws.
                    fOut.close();
                }
            } else {
                throw new Exception("创建文件失败!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }


    /**
     * Captures a laid-out view into temp.png in the same image folder and returns its absolute
     * path. It returns the initial empty path when storage is unmounted or writing fails, and
     * destroys the drawing cache in either case.
     */
    public String getLocalFilePath(View relativeLayout) {
        relativeLayout.setDrawingCacheEnabled(true);
        relativeLayout.setDrawingCacheQuality(relativeLayout.DRAWING_CACHE_QUALITY_HIGH);
        relativeLayout.setDrawingCacheBackgroundColor(Color.WHITE);
        Bitmap bitmap = loadBitmapFromView(relativeLayout);
        String filePath = "";
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File f = new File(FileUtils.getImgPath(), "temp.png");
                FileOutputStream fOut = new FileOutputStream(f);
                filePath = f.getAbsolutePath();
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                    fOut.flush();
                } finally {
                    fOut.close();
                }
            } else {
                throw new Exception("创建文件失败!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        relativeLayout.destroyDrawingCache();
        return filePath;
    }


    /**
     * Draws the view at its current size into a new bitmap. The view must already have non-zero
     * width and height, since Bitmap.createBitmap rejects zero dimensions, and the caller's try
     * block does not catch that exception.
     */
    private Bitmap loadBitmapFromView(View v) {
        int width = v.getWidth();
        int height = v.getHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Lays the view out at the origin so it draws from the bitmap's top-left corner.
        v.layout(0, 0, width, height);
        v.draw(c);
        return bmp;
    }
}
