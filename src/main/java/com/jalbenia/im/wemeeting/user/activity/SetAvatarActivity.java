/*
 * Lets the signed-in user replace their avatar: a toolbar menu opens the picture picker or the
 * camera, the chosen picture goes through a square crop into upload_image, and the result is
 * compressed and uploaded. onActivityResult is the hub: gallery and camera results feed cropPhoto,
 * and the crop result (or cropPhoto's own fallback call) feeds sendAvatar2. The upload runs in two
 * steps, posting the file with its digest and then saving the returned value as the user's avatar
 * through WMUser.changeUserInfo. After that, preferences, the local user database and the image
 * view are refreshed. The user is reread from SharedPreferencesUtil on create and on every resume.
 */
package com.jalbenia.im.wemeeting.user.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbenia.im.chat.IMManager;
import com.jalbenia.im.chat.model.PostFileEntity;
import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.core.utils.Toaster;
import com.jalbenia.im.core.utils.UserManager;
import com.jalbenia.im.db.QbUsersDbManager;
import com.jalbenia.im.server.auth.model.UserInfoResponseModel;
import com.jalbenia.im.server.user.WMUser;
import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.core.fragment.ProgressDialogFragment;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimplePopUpWindow;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.jalbenia.im.wemeeting.utils.BitmapUtils;
import com.jalbenia.im.wemeeting.utils.FileUtils;
import com.jalbenia.im.core.utils.PermissionsChecker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import internet.callback.QBEntityCallback;
import internet.exception.QBResponseException;

/**
 * 设置头像.
 *
 */

public class SetAvatarActivity extends SwipeBackBaseActivity {
    /**
     * Also passed as the second argument of UserManager.logout when the upload is rejected with
     * error code 10004.
     */
    static final String TAG = SetAvatarActivity.class.getSimpleName();
    @Override
    public void onSessionCreated(boolean success) {
    }
    private static final String USER_ID = "userId";
    /**
     * These request codes let onActivityResult tell the three returns apart, so each must differ
     * from the others.
     */
    private static final int CODE_GALLERY_REQUEST = 0xa0;//相册
    private static final int CODE_CAMERA_REQUEST = 0xa1;//相机
    private static final int CODE_RESULT_REQUEST = 0xa2;//图片裁剪
    private SimpleToolBar toolbar;
    private QBUser user;
    private String userId;
    private PermissionsChecker checker; // 权限检测器
    public static void start(Context context){
        Intent intent = new Intent(context,SetAvatarActivity.class);
        context.startActivity(intent);
    }
    // 创建临时文件.
    static final File temp_image = new File(FileUtils.getImgPath(), "temp_head_image.jpg");
    // 创建要上传的文件.
    private static final File upload_image = new File(FileUtils.getImgPath(), "upload_image.jpg");
    /**
     * Bound in initView and also the Glide target in sendAvatar2's callbacks, so it must be set
     * before any upload result arrives.
     */
    ImageView imageAvatar;
    /**
     * Rebuilt on each tap of the right toolbar icon; dispose reads this field to dismiss the
     * window shown last.
     */
    SimplePopUpWindow popUpWindow;

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onViewPositionChanged(float relFractionX, float relFractionY) {
        super.onViewPositionChanged(relFractionX, relFractionY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_avatar);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        user = SharedPreferencesUtil.getQbUser();
        initView();
        checker = new PermissionsChecker(getApplicationContext()); //权限检测器
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereading here means a profile saved elsewhere while this screen was paused shows on
        // return; on first launch this repeats what onCreate just did, re-binding views and
        // listeners and reloading the avatar.
        user = SharedPreferencesUtil.getQbUser();
        initView();
    }
    @SuppressLint("WrongViewCast")
    private void initView() {
        toolbar = _findViewById(R.id.toolbar);
        toolbar.setMainTitle("设置头像");
        toolbar.setRightTitleDrawable(R.drawable.ic_more_action_white);
        toolbar.setRightTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window reports the tapped row as an index: 0 opens the picture picker, 1 the
                // camera, and 2 does nothing; after any of them the window is dismissed if it is
                // still showing.
                popUpWindow = new SimplePopUpWindow(SetAvatarActivity.this, new SimplePopUpWindow.SimplePopUpWindowListener() {
                    @Override
                    public void dispose(int size) {
                        switch (size) {
                            case 0:
                                // 打开系统相册.
                                Intent intent = new Intent();
                                intent.setType("image/*");//相片类型
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                intent.setAction(Intent.ACTION_PICK);
                                startActivityForResult(intent,CODE_GALLERY_REQUEST);
                                break;
                            case 1:
                                // Without the camera permission only the request is made and the
                                // camera is not opened, so the user must pick the menu row again
                                // once access is granted.
                                if (ActivityCompat.checkSelfPermission(SetAvatarActivity.this, Manifest.permission.CAMERA)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(SetAvatarActivity.this,
                                            new String[]{Manifest.permission.CAMERA},
                                            1006);
                                } else {
                                    // 打开照相机.
                                    try {
                                        Intent intents = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // The camera is told to write its photo to temp_image only
                                        // when FileUtils.exitSDCard() is true; onActivityResult
                                        // checks the same condition before reading that file.
                                        if (FileUtils.exitSDCard()) {
                                            intents.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp_image));
                                        }
                                        startActivityForResult(intents, CODE_CAMERA_REQUEST);
                                    } catch (Exception e) {
                                        ThrowableExtension.printStackTrace(e);
                                    }
                                }
                                break;
                            case 2:
                                break;
                        }
                        if (popUpWindow.isShowing()) {
                            popUpWindow.dismiss();
                        }
                    }
                });
                ((ImageView) popUpWindow.getContentView().findViewById(R.id.action_one_img)).setVisibility(View.GONE);
                ((ImageView) popUpWindow.getContentView().findViewById(R.id.action_two_img)).setVisibility(View.GONE);
                ((TextView) popUpWindow.getContentView().findViewById(R.id.action_one_text)).setText("从文件获取");
                ((TextView) popUpWindow.getContentView().findViewById(R.id.action_two_text)).setText("拍照");
                ((LinearLayout) popUpWindow.getContentView().findViewById(R.id.layout_action_three)).setVisibility(View.GONE);
                popUpWindow.show(v);
            }
        });

        toolbar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imageAvatar = _findViewById(R.id.img_avatar);
        initData();
    }

    private void initData() {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Sizes the avatar as a square 30 pixels narrower than the display, e.g. a 1080-pixel-wide
        // screen gives a 1050 x 1050 view, which centerCrop then fills.
        int width = wm.getDefaultDisplay().getWidth();
        // 获取当前控件的布局对象
        ViewGroup.LayoutParams params = imageAvatar.getLayoutParams();
        params.width = width - 30;// 设置当前控件宽度
        params.height = width - 30;
        imageAvatar.setLayoutParams(params);// 使设置好的布局参数应用到控件中
        // With no stored user the view keeps its layout image; otherwise the icon drawable shows
        // while loading and whenever the avatar cannot be loaded.
        if (user != null) {
            RequestOptions options = new RequestOptions();
            options.error(R.drawable.icon_dialog_1v1);
            options.placeholder(R.drawable.icon_dialog_1v1);
            options.centerCrop();
            Glide.with(getApplicationContext()).load(user.getAvatar()).apply(options).into(imageAvatar);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CODE_GALLERY_REQUEST:
                if (resultCode == RESULT_OK) {//判断结果码
                    // The picked content Uri goes straight to the crop step; a cancelled pick
                    // returns a result other than RESULT_OK and nothing happens.
                    cropPhoto(data.getData());// 裁剪图片
                }
                break;
            case CODE_CAMERA_REQUEST:
                if (resultCode == RESULT_OK) {
                    if (FileUtils.exitSDCard()) {
                        // The camera wrote the photo to temp_image, so the crop reads that file
                        // rather than anything in the returned intent.
                        cropPhoto(Uri.fromFile(temp_image));// 裁剪图片
                    } else {
                        Toaster.shortToast("没有SDcard！");
                    }
                }
                break;
            case CODE_RESULT_REQUEST:
                if (resultCode == RESULT_OK) {
                    // data is not used here: the crop screen, or cropPhoto's copy, has already
                    // written the picture to upload_image, which is decoded and compressed back
                    // over the same file before upload. cropPhoto also calls this branch directly
                    // with data set to null.
                    Bitmap bitmap = BitmapUtils.getBitmap(upload_image.getPath());
                    BitmapUtils.compressImageToFile(bitmap, upload_image);
                    sendAvatar2(user, upload_image);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 裁剪图片方法实现
     *
     * @param uri:目标图片
     */
    private void cropPhoto(Uri uri) {
        // Asks a crop screen for a 1:1 region of the picture, written as JPEG to upload_image;
        // with return-data false the result comes back as that file rather than as a bitmap inside
        // the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");//设置Uri及类型
        intent.putExtra("crop", "true"); //发送裁剪信号
        intent.putExtra("aspectX", 1);//X方向上的比例
        intent.putExtra("aspectY", 1);//Y方向上的比例
        intent.putExtra("output", Uri.fromFile(upload_image));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());//输出格式
        intent.putExtra("noFaceDetection", true);//取消人脸识别
        intent.putExtra("return-data", false);//true:不返回uri，false：返回uri
        if (intent.resolveActivity(getPackageManager()) == null) {
            // No crop screen on this device: the picture itself becomes upload_image, then it is
            // compressed and sent as after a crop.
            try {
                // The try-with-resources closes and flushes upload_image before onActivityResult
                // runs, so the decode there sees the whole file; read returns -1 at end of stream,
                // and each pass writes only the bytes just read.
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(upload_image)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                // Reuses the crop-result branch, so compression and upload happen as after a real
                // crop, only without cutting the picture to a square.
                onActivityResult(CODE_RESULT_REQUEST, RESULT_OK, null);
            } catch (Exception e) {
                // A failure to open or copy the picture ends here with a toast, and nothing is
                // uploaded.
                ThrowableExtension.printStackTrace(e);
                Toaster.shortToast("无法读取图片！");
            }
            return;
        }
        // The crop screen's answer comes back to onActivityResult under CODE_RESULT_REQUEST.
        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }

    /**
     * 上传头像
     * 
     * @param file
     */
    public void sendAvatar2(final QBUser user, File file) {
        // The progress dialog shown here is hidden on every exit: a digest failure and each
        // success and error callback below.
        ProgressDialogFragment.show(getSupportFragmentManager());

        String hashCode;
        try {
            // The file's digest is sent with the file to postAvatar; if reading the file fails,
            // the upload is not started.
            hashCode = FileUtils.fileDigest(file);
        } catch (IOException e) {
            ProgressDialogFragment.hide(getSupportFragmentManager());
            Toaster.shortToast("无法读取图片！");
            return;
        }
        Log.d("hashCode", hashCode);

        IMManager.getInstance().postAvatar(file, hashCode, new QBEntityCallback<PostFileEntity>() {
            @Override
            public void onSuccess(PostFileEntity result, Bundle params) {

                // The avatar is set on the in-memory user before changeUserInfo, so the image
                // loads in both callbacks below read this new value.
                user.setAvatar(result.getData());
                WMUser.changeUserInfo(user, new com.jalbenia.im.appInternet.callback.WMEntityCallback<UserInfoResponseModel>() {


                    @Override
                    public void onSuccess(UserInfoResponseModel responseWm, Bundle params) {
                        // The user returned by the server replaces the stored copy in preferences
                        // and the local user database; the image is then reloaded from the
                        // in-memory user.
                        SharedPreferencesUtil.saveQbUser(responseWm.getUser());
                        QbUsersDbManager.getInstance(getApplicationContext()).coverUser(responseWm.getUser());
                        RequestOptions options = new RequestOptions();
                        options.error(R.drawable.icon_dialog_1v1);
                        options.placeholder(R.drawable.icon_dialog_1v1);
                        Glide.with(getApplicationContext()).load(user.getAvatar()).apply(options).into(imageAvatar);
                        ProgressDialogFragment.hide(getSupportFragmentManager());
                    }

                    @Override
                    public void onError(com.jalbenia.im.appInternet.exception.WMResponseException erroWmResponseException, Bundle params) {
                        ProgressDialogFragment.hide(getSupportFragmentManager());
                        Toaster.shortToast(erroWmResponseException.getMessage());
                        RequestOptions options = new RequestOptions();
                        options.error(R.drawable.icon_dialog_1v1);
                        options.placeholder(R.drawable.icon_dialog_1v1);
                        // user.getAvatar() already holds the uploaded value set before
                        // changeUserInfo, so the view shows that picture here too.
                        Glide.with(getApplicationContext()).load(user.getAvatar()).apply(options).into(imageAvatar);
                    }
                });
            }

            @Override
            public void onError(QBResponseException erroQBResponseException, Bundle params) {
                // Error code 10004 from the upload logs the user out through UserManager before
                // the dialog is hidden and the message is shown.
                if (erroQBResponseException.getErrorCode() == 10004) {
                    UserManager.logout(App.context, TAG);
                }
                ProgressDialogFragment.hide(getSupportFragmentManager());
                Toaster.shortToast(erroQBResponseException.getMessage());
                RequestOptions options = new RequestOptions();
                options.error(R.drawable.icon_dialog_1v1);
                options.placeholder(R.drawable.icon_dialog_1v1);
                // The avatar was not changed on this path, so the view reloads the existing one.
                Glide.with(getApplicationContext()).load(user.getAvatar()).apply(options).into(imageAvatar);
            }
        });
    }
}
