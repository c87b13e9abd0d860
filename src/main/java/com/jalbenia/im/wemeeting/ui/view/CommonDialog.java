/*
 * A centered dialog, 80% of the screen wide, around a given or default layout holding a title, a
 * message and two buttons. Button labels and listeners are only stored by their setters. show()
 * applies the labels and sets this dialog as the click handler of both buttons, so labels must be
 * set before show(). onClick sends the left button to its listener, or dismisses if none is set,
 * and sends the right button only to its listener.
 */
package com.jalbenia.im.wemeeting.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbenia.im.wemeeting.R;

/**
 * 公共对话框
 */
public class CommonDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Read by initView() for screen metrics, so both constructors assign it before calling
     * initView().
     */
    private Context con;
    // 布局的id
    private static final int default_layout_id = R.layout.public_common_dialog;
    // 提示信息
    private CharSequence showMsg;
    // 提示信息字体大小
    private float mMessageTextSize = 0f;
    // 对话框右边按钮的事件处理
    private DialogInterface.OnClickListener positiveListener;
    // 对话框右边按钮的上的文字
    private String positiveBtnTxt = "";
    // 对话框左边按钮的事件处理
    private DialogInterface.OnClickListener negativeListener;
    // 对话框左边按钮的上的文字
    private String negativeBtnTxt = "";

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public CommonDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(default_layout_id);
        con = context;
        initView();
    }

    public CommonDialog(Context context, int layoutId) {
        super(context, R.style.MyDialog);
        setContentView(layoutId);
        con = context;
        initView();
    }


    /**
     * Example: on a screen 1080 px wide the window becomes 864 px wide, with a height that wraps
     * its content.
     */
    private void initView() {
        Window w = getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        w.setGravity(Gravity.CENTER_VERTICAL);
        // Clears the window decor's background so only the content layout draws one.
        w.getDecorView().setBackgroundResource(android.R.color.transparent);

        //设置布局显示属性
        DisplayMetrics dm = con.getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = (int) (0.8 * w_screen);
        w.setAttributes(lp);

        // 设置窗口动画效果
        w.setWindowAnimations(R.style.Dialog);
        //点击外部可取消对话框
        this.setCanceledOnTouchOutside(true);
    }


    /**
     * 设置文字的大小
     *
     * @param size 文字大小
     */
    public void setMessageTextSize(float size) {
        // Stored only. It is applied by later setMessage calls, and 0 keeps the layout's own size.
        mMessageTextSize = size;
    }

    /**
     * 设置标题
     *
     * @param title
     */
    public void setTitle(CharSequence title) {

        // Assumes the layout has this id; the title view is made visible when the title is set.
        TextView titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);

    }

    /**
     * 令此对话框可见
     */
    public void show() {
        // 设置右边按钮
        Button positiveButton = (Button) findViewById(R.id.positiveButton);
        if (positiveButton != null) {
            // An empty label keeps the text from the layout.
            if (!positiveBtnTxt.equals("")) {
                positiveButton.setText(positiveBtnTxt);
            }
            positiveButton.setOnClickListener(this);
        }
        // 设置左边按钮
        Button negativeButton = (Button) findViewById(R.id.negativeButton);
        if (negativeButton != null) {
            if (!negativeBtnTxt.equals("")) {
                negativeButton.setText(negativeBtnTxt);
            }
            negativeButton.setOnClickListener(this);
        }

        super.show();
    }

    /**
     * 设置按钮文字颜色
     *
     * @param color
     */

    public void setBtnTxtColor(int color) {
        Button positiveButton = (Button) findViewById(R.id.positiveButton);
        if (positiveButton != null) {
            positiveButton.setTextColor(color);
        }
        // 设置左边按钮
        Button negativeButton = (Button) findViewById(R.id.negativeButton);
        if (negativeButton != null) {
            negativeButton.setTextColor(color);
        }
    }

    /**
     * 按钮点击处理
     *
     * @param v
     */

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // 左边按钮处理
            case R.id.negativeButton:
                if (negativeListener != null) {
                    negativeListener.onClick(this, R.id.negativeButton);
                } else {
                    // The left button dismisses by default. The right button with no listener does
                    // nothing and leaves the dialog open.
                    this.dismiss();
                }
                break;
            // 右边按钮处理
            case R.id.positiveButton:
                if (positiveListener != null) {
                    // The second argument is the view id, not DialogInterface.BUTTON_POSITIVE.
                    positiveListener.onClick(this, R.id.positiveButton);
                }
                break;
        }

    }

    /**
     * 设置提示消息
     *
     * @param sequence
     */
    public void setMessage(CharSequence sequence) {
        // Null or empty input is ignored, so the previous message stays both on screen and in
        // showMsg.
        if (sequence == null || "".equals(sequence))
            return;
        this.showMsg = sequence;
        TextView messageTxt = (TextView) findViewById(R.id.txt_message);
        if (messageTxt != null) {
            // Zero is the "not set" marker, so the layout's text size is kept.
            if (mMessageTextSize != 0f)
                messageTxt.setTextSize(mMessageTextSize);
            messageTxt.setText(sequence);
        }
    }

    /**
     * 按钮事件注册
     *
     * @param onNegativeClick
     */
    public void setNegativeBtnListener(DialogInterface.OnClickListener onNegativeClick) {
        this.negativeListener = onNegativeClick;
    }

    /**
     * 按钮事件注册
     *
     * @param onPositiveClick
     */
    public EditText setPositiveBtnListener(DialogInterface.OnClickListener onPositiveClick) {
        this.positiveListener = onPositiveClick;
        return null;
    }

    /**
     * 设置 右边按钮的 按钮上的文字
     *
     * @param str
     */
    public void setPositiveBtnTxt(String str) {
        // Null or empty input is ignored, so the stored label keeps its earlier value.
        if (str == null || "".equals(str))
            return;
        positiveBtnTxt = str;
    }

    /**
     * 设置 左边按钮的 按钮上的文字
     *
     * @param str
     */
    public void setNegativeBtnTxt(String str) {
        if (str == null || "".equals(str))
            return;
        negativeBtnTxt = str;
    }

    /**
     * 隐藏左边的按钮
     */
    public void hideNegativeBtn() {
        // Also hides the divider and gives the remaining button the single-button background. The
        // layout must contain all three ids.
        Button negativeButton = (Button) findViewById(R.id.negativeButton);
        negativeButton.setVisibility(View.GONE);
        findViewById(R.id.line).setVisibility(View.GONE);
        findViewById(R.id.positiveButton).setBackgroundResource(R.drawable.btn_dialog_single_selector);
    }

    /**
     * 隐藏右边的按钮
     */
    public void hidePositiveBtn() {
        // Mirrors hideNegativeBtn for the other side. The same three ids must be present.
        Button positiveButton = (Button) findViewById(R.id.positiveButton);
        positiveButton.setVisibility(View.GONE);
        findViewById(R.id.line).setVisibility(View.GONE);
        findViewById(R.id.negativeButton).setBackgroundResource(R.drawable.btn_dialog_single_selector);
    }

    /**
     * 获取提示信息
     *
     * @return 提示信息
     */
    public String getMessage() {
        // Requires an earlier setMessage with non-empty text, since showMsg starts out null.
        return showMsg.toString();
    }

}
