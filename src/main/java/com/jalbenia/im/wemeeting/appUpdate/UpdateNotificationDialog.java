/*
 * A full-screen update prompt built on a Dialog with update, ignore and close controls and a
 * download progress row. The constructor inflates the layout and sets up the window, so the text,
 * visibility and progress setters can be called as soon as the dialog exists. show() attaches this
 * class as the click handler, and onClick passes each click to the matching DialogInterface
 * listener with the view id as the "which" value. The back key and outside taps cannot close the
 * dialog, so it ends through these controls or an explicit dismiss().
 */
package com.jalbenia.im.wemeeting.appUpdate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbenia.im.wemeeting.R;

public class UpdateNotificationDialog extends Dialog implements View.OnClickListener{
    private Context context;
    /**
     * Callbacks read at click time, so they may be set before or after show(). A null ignore or
     * close listener makes that control simply dismiss the dialog.
     */
    private DialogInterface.OnClickListener updateListener;
    private DialogInterface.OnClickListener ignoreListener;
    private DialogInterface.OnClickListener closeListener;

    public UpdateNotificationDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        // The content view is set here rather than in show(), so every findViewById in the setters
        // already finds its view right after construction.
        setContentView(R.layout.update_app_dialog);
        initView();
    }

    @SuppressWarnings("deprecation")
    private void initView(){
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setGravity(Gravity.CENTER_VERTICAL);
        // Clearing the decor background and stretching the window to MATCH_PARENT on both axes
        // leaves the layout's own background as the only visible frame.
        window.getDecorView().setBackgroundResource(android.R.color.transparent);
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setWindowAnimations(R.style.Dialog);
        // With both flags false, neither the back key nor a touch outside dismisses the dialog, so
        // forced updates cannot be skipped that way.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                // Unlike ignore and close, update has no fallback: with no listener the click does
                // nothing and the dialog stays open.
                if (updateListener != null) {
                    updateListener.onClick(UpdateNotificationDialog.this, R.id.btn_update);
                }
                break;
            case R.id.btn_ignore:
                if (ignoreListener != null) {
                    ignoreListener.onClick(UpdateNotificationDialog.this, R.id.btn_ignore);
                } else {
                    dismiss();
                }
                break;
            case R.id.iv_close:
                if (closeListener != null) {
                    closeListener.onClick(UpdateNotificationDialog.this, R.id.iv_close);
                } else {
                    dismiss();
                }
        }
    }

    /**
     * 重写方法，在View真正显示时添加监听
     */
    @Override
    public void show() {
        // Listeners are attached on every call, which only reassigns the same handler. The null
        // checks let show() work with a layout that lacks one of the controls.
        Button btnUpdate = (Button) findViewById(R.id.btn_update);
        if (btnUpdate != null) {
            btnUpdate.setOnClickListener(this);
        }

        Button btnIgnore = (Button) findViewById(R.id.btn_ignore);
        if (btnIgnore != null) {
            btnIgnore.setOnClickListener(this);
        }

        ImageView ivClose = (ImageView) findViewById(R.id.iv_close);
        if (ivClose != null) {
            ivClose.setOnClickListener(this);
        }

        super.show();
    }

    /**
     * 设置Title
     */
    public void setTitle(String strTitle) {
        ((TextView) findViewById(R.id.tv_title)).setText(strTitle);
    }

    /**
     * 设置btnUpdate的Text
     */
    public void setButtonText(String strText) {
        ((Button) findViewById(R.id.btn_update)).setText(strText);
    }

    /**
     * 设置Dialog Update内容
     */
    public void setUpdateContent(String strContent) {
        ((TextView) findViewById(R.id.tv_update_info)).setText(strContent);
    }

    /**
     * 设置update Button和ignore Button
     */
    public void setButtonsVisible(boolean flag) {
        // Unlike show(), this setter does no null check, so the layout must contain this row or
        // the call throws. GONE also frees the row's space.
        LinearLayout llUpdateOrIgnore = (LinearLayout) findViewById(R.id.ll_update_or_ignore);
        if (flag) {
            llUpdateOrIgnore.setVisibility(View.VISIBLE);
        }else {
            llUpdateOrIgnore.setVisibility(View.GONE);
        }
    }

    /**
     * 设置忽略按钮
     * @param flag true:显示 false:隐藏
     */
    public void setIgnoreVisible(boolean flag) {
        Button btnIgnore = (Button) findViewById(R.id.btn_ignore);
        if (flag) {
            btnIgnore.setVisibility(View.VISIBLE);
        }else {
            btnIgnore.setVisibility(View.GONE);
        }
    }

    /**
     * 设置关闭按钮
     * @param flag true:显示 false:隐藏
     */
    public void setCloseVisible(boolean flag) {
        // INVISIBLE rather than GONE keeps the close row's space, so hiding it does not shift the
        // rest of the layout.
        LinearLayout llClose = (LinearLayout) findViewById(R.id.ll_close);
        if (flag) {
            llClose.setVisibility(View.VISIBLE);
        }else {
            llClose.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置进度条
     */
    public void setProgressBarVisible(boolean flag) {
        LinearLayout llProgress = (LinearLayout) findViewById(R.id.ll_progress);
        if (flag) {
            llProgress.setVisibility(View.VISIBLE);
        }else {
            llProgress.setVisibility(View.GONE);
        }
    }

    /**
     * 设置进度
     */
    public void setProgress(int progress) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_download);
        LinearLayout llProgress = (LinearLayout) findViewById(R.id.ll_progress);
        // Setting progress reveals the row on its own. For example, after
        // setProgressBarVisible(false), setProgress(40) shows the row again and fills the bar to
        // 40 of its max, which is 100 unless the layout sets another.
        if (llProgress.getVisibility() == View.GONE) {
            llProgress.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
    }

    /**
     * 设置更新监听
     * */
    public void setUpdateListener(DialogInterface.OnClickListener onclickListener) {
        updateListener = onclickListener;
    }

    /**
     * 设置忽略监听
     * */
    public void setIgnoreListener(DialogInterface.OnClickListener onclickListener) {
        ignoreListener = onclickListener;
    }

    /**
     * 设置关闭监听
     * */
    public void setCloseListener(DialogInterface.OnClickListener onclickListener) {
        closeListener = onclickListener;
    }
}
