/*
 * Wrap-content popup with three tappable rows, inflated from simple_popup_window. A tap on row
 * one, two or three calls the listener's dispose with 0, 1 or 2, and does nothing if no listener
 * was given. The popup takes focus and closes on an outside touch. show places it below the
 * anchor, shifted by fixed dp offsets.
 */
package com.jalbenia.im.wemeeting.ui_demo.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalbenia.im.wemeeting.R;
import com.jalbenia.im.wemeeting.utils.qb.DensityUtils;

public class SimplePopUpWindow extends PopupWindow {
    private View view;
    private Context mContext;
    /**
     * May be null; each click handler checks for null before calling it.
     */
    SimplePopUpWindowListener mPopUpWindowListener;
    /**
     * The three row containers are the click targets; their index order 0, 1, 2 is what dispose
     * receives.
     */
    private LinearLayout llActionOne;
    private LinearLayout llActionTwo;
    private LinearLayout llActionThree;
    private TextView tvActionOne;
    private TextView tvActionTwo;
    private TextView tvActionThree;
    private ImageView imgActionOne;
    private ImageView imgActionTwo;
    private ImageView imgActionThree;

    /**
     * Returns the inflated root view.
     */
    public View getConentView() {
        return view;
    }

    public SimplePopUpWindow(Context context, SimplePopUpWindowListener popupWindowListener) {
        mContext = context;
        mPopUpWindowListener = popupWindowListener;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(R.layout.simple_popup_window, null);
        // 测量view
        view.measure(0, 0);
        this.setContentView(view);

        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable lets the popup take key events such as Back, which dismisses it.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.update();
        // A non-null background is what lets PopupWindow close on outside touches on older
        // platform versions; without it, setOutsideTouchable has no visible effect there.
        this.setBackgroundDrawable(new BitmapDrawable());

        llActionOne = (LinearLayout) view.findViewById(R.id.layout_action_one);
        llActionTwo = (LinearLayout) view.findViewById(R.id.layout_action_two);
        llActionThree = (LinearLayout) view.findViewById(R.id.layout_action_three);

        tvActionOne = (TextView) view.findViewById(R.id.action_one_text);
        tvActionTwo = (TextView) view.findViewById(R.id.action_two_text);
        tvActionThree = (TextView) view.findViewById(R.id.action_three_text);

        imgActionOne = (ImageView) view.findViewById(R.id.action_one_img);
        imgActionTwo = (ImageView) view.findViewById(R.id.action_two_img);
        imgActionThree = (ImageView) view.findViewById(R.id.action_three_img);

        llActionOne.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mPopUpWindowListener != null) {
                    // The popup stays open after the callback, so the listener has to call dismiss
                    // itself if it wants it closed.
                    mPopUpWindowListener.dispose(0);
                }
            }
        });

        llActionTwo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mPopUpWindowListener != null) {
                    mPopUpWindowListener.dispose(1);
                }
            }
        });

        llActionThree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mPopUpWindowListener != null) {
                    mPopUpWindowListener.dispose(2);
                }
            }
        });


    }

    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The x and y offsets are dp values, -90 and 20, converted to pixels through
        // DensityUtils.dp2px for the screen density, so the popup moves left and down by the same
        // physical distance on any screen.
        this.showAsDropDown(anchor, DensityUtils.dp2px(mContext, -90), DensityUtils.dp2px(mContext, 20));
    }

    /**
     * Callback for row taps; position is 0, 1 or 2 in row order.
     */
    public interface SimplePopUpWindowListener {
        void dispose(int position);
    }
}
