/*
 * Countdown for a send-code button. Once start() is called, each tick disables the TextView, greys
 * it and shows the whole seconds left. When the countdown finishes, the view becomes clickable
 * again, turns blue and shows the caller's label, or a default one.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.TextView;

import com.jalbenia.im.wemeeting.R;

public class CountDownTimeUtils extends CountDownTimer {
    private TextView mtextview;//操作控件
    private String text;


    /**
     * Leaves text null, so onFinish shows the default label.
     */
    public CountDownTimeUtils(TextView textview, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        mtextview = textview;
    }

    public CountDownTimeUtils(TextView textview, long millisInFuture, long countDownInterval, String text) {
        super(millisInFuture, countDownInterval);
        mtextview = textview;
        this.text = text;
    }


    //    倒计时的过程中调用该方法
    @Override
    public void onTick(long millisUntilFinished) {
        mtextview.setClickable(false);//设置不能点击
        // Integer division truncates, so 59500 ms left shows as 59.
        mtextview.setText("重新发送(" + millisUntilFinished / 1000 + ")");
        mtextview.setBackgroundResource(R.drawable.btn_darkgray_corner);
    }

    //  当倒计时为0的时候，也就是结束的时候会调用的方法
    @Override
    public void onFinish() {
        // A null or empty label both fall back to the default.
        if(!TextUtils.isEmpty(text)){
            mtextview.setText(text);
        }else{
            mtextview.setText("获取验证码");
        }
        mtextview.setClickable(true);
        mtextview.setBackgroundResource(R.drawable.btn_recorder_blue);


    }
}
