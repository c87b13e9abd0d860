/*
 * A Toolbar whose left icon, centre title and right action are child views looked up by id once
 * XML inflation finishes. Callers then use the setters to show or hide those views and to set
 * their text, color, images and click listeners. Every setter works on those looked-up fields, so
 * it can only be used after inflation.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalbenia.im.wemeeting.R;

public class SimpleToolBar extends Toolbar {

    private Context context;
    private PopupWindow mPopupWindow;
    private ImageView mTxtLeft;
    private TextView mTxtRight;
    private TextView mTxtMiddle;
    private View mLyLeft;

    public SimpleToolBar(Context context) {
        super(context);
        this.context = context;
    }

    public SimpleToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four views are resolved here rather than in a constructor because children from the
     * layout exist only after inflation. A toolbar built with the one-argument constructor and no
     * inflated layout never runs this lookup, so the fields stay null.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        mTxtLeft = (ImageView) findViewById(R.id.publico_include_tv_left);
        mTxtMiddle = (TextView) findViewById(R.id.publico_include_tv_title);
        mTxtRight = (TextView) findViewById(R.id.publico_include_tv_right);
        mLyLeft = (View) findViewById(R.id.publico_include_left_back);
    }
    public void setMainTitle(String text) {
        mTxtMiddle.setVisibility(View.VISIBLE);
        mTxtMiddle.setText(text);
        // Fake bold changes this TextView's own Paint, so it also applies to any text set later.
        mTxtMiddle.getPaint().setFakeBoldText(true);//middle text bold
    }

    public void hideBackBtn() {
        mTxtLeft.setVisibility(GONE);
    }
    public void hideRightBtn() {
        mTxtRight.setVisibility(GONE);
    }
    public void setMainTitleColor(int color) {
        mTxtMiddle.setTextColor(color);
    }

    public void setLeftTitleText(String text) {
        mTxtLeft.setVisibility(View.VISIBLE);
    }

    public void setLeftTitleColor(int color) {
    }

    public void setLeftTitleDrawable(int id) {
        mTxtLeft.setImageResource(id);
    }
    /**
     * The listener goes on the separate left view mLyLeft, not on the icon, so hideBackBtn does
     * not remove it.
     */
    public void setLeftTitleClickListener(OnClickListener listener) {
        mLyLeft.setOnClickListener(listener);
    }

    public void setRightTitleText(String text) {
        mTxtRight.setVisibility(View.VISIBLE);
        mTxtRight.setText(text);
    }

    public void setRightTitleColor(int color) {
        mTxtRight.setTextColor(color);
    }

    /**
     * The drawable is set as the background, so it is sized to the view's bounds and any right
     * text is drawn over it.
     */
    public void setRightTitleDrawable(int id) {
        mTxtRight.setVisibility(View.VISIBLE);
        mTxtRight.setBackgroundResource(id);
    }


    public void setRightTitleClickListener(OnClickListener listener) {
        mTxtRight.setOnClickListener(listener);
    }
}
