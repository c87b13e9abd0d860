/*
 * Shows the signed-in user's profile card with a QR code and lets the user save that code to the
 * shared Pictures folder. onCreate loads the stored user, wires the toolbar and views in initView,
 * then fills them in initData. The QR bitmap lives in the shared bm field, which the toolbar's
 * save action reads. The code encodes an introduction page address carrying the user's id. It is
 * built either at once or inside Glide callbacks, so bm can still be null when save is tapped. The
 * screen closes with a left-edge swipe or the toolbar's left title.
 */
package com.jalbenia.im.wemeeting.ui_demo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenia.im.contacts.model.QBUser;
import com.jalbenia.im.core.utils.SharedPreferencesUtil;
import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.core.activity.SwipeBackBaseActivity;
import com.jalbenia.im.wemeeting.ui_demo.widget.SimpleToolBar;
import com.jalbenia.im.wemeeting.utils.MyToast;
import com.jalbenia.im.wemeeting.utils.qb.DensityUtils;
import com.jalbenia.im.wemeeting.zxing.utils.QRCodeUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.zxing.WriterException;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShowMyQRCodeActivity extends SwipeBackBaseActivity {
    private SimpleToolBar toolbar;
    private ImageView imageAvatar;
    private TextView tvMyName;
    private ImageView imagSex;
    private TextView tvAddress;
    ImageView mQRCode; //QRCode控件
    /**
     * Read once in onCreate. When it is null, initData leaves every view at its layout default and
     * builds no QR code.
     */
    QBUser user;
    /**
     * The generated QR bitmap; written by initData or its Glide callbacks and read by saveBitmap.
     */
    Bitmap bm;
    private View vParent;

    public static void start(Context context){
        context.startActivity(new Intent(context,ShowMyQRCodeActivity.class));
    }

    @Override
    public void onSessionCreated(boolean success) {

    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        super.onViewPositionChanged(fractionAnchor, fractionScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_qr_code);
        // Only a swipe from the left edge dismisses the activity.
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        user = SharedPreferencesUtil.getQbUser();
        initView();
        // Any exception from initData is printed and swallowed, so a partly filled screen still
        // opens.
        try {
            initData();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Gives the card a white background with 5dp rounded corners, converted to pixels for the
        // device density.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(DensityUtils.dp2px(this,5));
        gd.setColor(Color.parseColor("#ffffff"));
        vParent.setBackgroundDrawable(gd);

    }

    private void initView() {
        toolbar=_findViewById(R.id.toolbar);
        vParent = _findViewById(R.id.view_parent);
        // The left title acts as the back button.
        toolbar.setLeftTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setMainTitle("我的二维码");
        toolbar.setRightTitleText("保存图片");
        toolbar.setRightTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBitmap();
            }
        });

        imageAvatar = _findViewById(R.id.img_avatar);
        tvMyName = _findViewById(R.id.tv_user_name);
        mQRCode = findViewById(R.id.img_qr_code);

        imagSex=_findViewById(R.id.img_sex);
        tvAddress=_findViewById(R.id.tv_user_address);
    }

    private void initData(){
        if(user!=null){
            if(user.getGender()!=null){
                // Any non-null gender other than the literal "男" shows the female icon, and a null
                // gender keeps the layout's default image.
                if(user.getGender().equals("男")){
                    imagSex.setImageResource(R.drawable.ic_male);
                }else{
                    imagSex.setImageResource(R.drawable.ic_female);
                }
            }
            tvMyName.setText(user.getFullName());
            tvAddress.setText(user.getRegion());
            // The same drawable serves as placeholder and error image, so a missing or broken
            // avatar shows the default icon.
            final RequestOptions options = new RequestOptions();
            options.error(R.drawable.icon_dialog_1v1);
            options.placeholder(R.drawable.icon_dialog_1v1);
            Glide.with(this).load(user.getAvatar()).apply(options).into(imageAvatar);
            imageAvatar.setVisibility(View.VISIBLE);

            // With an avatar, the QR code is built once the avatar bitmap has loaded, because it
            // goes into the code's centre; if the avatar fails to load, it is built with no logo.
            // Without one, the code is built at once with no logo.
            if(TextUtils.isEmpty(user.getAvatar())){
                try {
                    bm = QRCodeUtil.createCode(this, "http://app.example/app/introduction.html"+"?wid="+user.getId(), null);
                } catch (WriterException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                mQRCode.setImageBitmap(bm);
            }else{
                final RequestOptions options1 = new RequestOptions();
                options1.error(R.drawable.icon_dialog_1v1);
                options1.placeholder(R.drawable.icon_dialog_1v1);

                // The avatar is fetched a second time as a 60×60 bitmap to serve as the QR logo,
                // separately from the ImageView load above.
                Glide.with(this).asBitmap().load(user.getAvatar()).apply(options1).into(new SimpleTarget<Bitmap>(60,60) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        try {
                            // user is read when the callback fires, and getId must be non-null
                            // here because toString is called on it.
                            String codeString = "http://app.example/app/introduction.html"+"?wid="+user.getId().toString();
                            Log.w("codeString", codeString);
                            Log.w("resource", (resource==null)+"");
                            Log.w("resource", resource.toString());
                            bm = QRCodeUtil.createCode(ShowMyQRCodeActivity.this, codeString, resource);
                        } catch (WriterException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                        // setImageBitmap runs even when createCode threw, showing whatever bm
                        // already held.
                        mQRCode.setImageBitmap(bm);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        try {
                            // Encodes the same content as the no-avatar branch.
                            bm = QRCodeUtil.createCode(ShowMyQRCodeActivity.this, "http://app.example/app/introduction.html"+"?wid="+user.getId(), null);
                        } catch (WriterException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                        mQRCode.setImageBitmap(bm);
                    }
                });


            }
        }
    }

    public void saveBitmap() {
        // bm exists only once the code was built (after the avatar request has finished, when there is one).
        // A save tapped earlier shows the failure toast.
        if(bm==null){
            MyToast.makeText(this, "图片保存失败！", 2000, 0).show();
            return;
        }
            // A fixed folder and file name under the public Pictures directory, so each save
            // replaces the previous image.
            File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsoluteFile();
            File bdDir = new File(f, "WeMeeting");
            if (!bdDir.exists()) {
                bdDir.mkdirs();
            }
            File bdFile = new File(bdDir, "qrCodeImg.png");
            if (bdFile.exists()) {
                bdFile.delete();
            }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(bdFile);//绝对路径
            // PNG is lossless, so the quality value 90 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);//压缩保存图片
            out.flush();
            out.close();
            // 插入系统图库，并通知图库更新
            try {
                // Adds the image to the system gallery. A FileNotFoundException here is only
                // printed, and the success toast is still shown.
                MediaStore.Images.Media.insertImage(getContentResolver(), bdFile.getAbsolutePath(),
                        "qrCodeImg.png", null);
            } catch (FileNotFoundException e) {
                ThrowableExtension.printStackTrace(e);
            }
            // Asks the media scanner to index the file written in Pictures/WeMeeting itself.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(bdFile)));
            MyToast.makeText(this, "图片已保存至 Pictures/WeMeeting", 2000, R.drawable.icon_user_selected).show();
        } catch (FileNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
            MyToast.makeText(this, "图片保存失败！", 2000, 0).show();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            MyToast.makeText(this, "图片保存失败！", 2000, 0).show();
        } finally {
            // out is null only when the FileOutputStream constructor failed, so there is nothing
            // to close.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }



}
