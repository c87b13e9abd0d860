package com.jalbenia.im.wemeeting.ui.activity;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Checked after every layout pass so the dialog view cannot grow past the screen.
 */
class ForwardCreateDialogSizeLimitLayoutListener implements View.OnLayoutChangeListener {
    final ForwardMessageCreateDialogActivity activity;
    final View view;
    final DisplayMetrics metrics;

    ForwardCreateDialogSizeLimitLayoutListener(ForwardMessageCreateDialogActivity activity, View view,
            DisplayMetrics metrics) {
        this.activity = activity;
        this.view = view;
        this.metrics = metrics;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        v.getHeight();
        // Cap the view at 80% of the screen width and 60% of its height
        if (this.view.getHeight() > ((int) (((double) this.metrics.heightPixels) * 0.6d))) {
            // Example: on a 1080x1920 screen, a view taller than 1152 px becomes 864x1152 px.
            // Shorter views keep their size, width included.
            this.view.setLayoutParams(new FrameLayout.LayoutParams((int) (((double) this.metrics.widthPixels) * 0.8d), (int) (((double) this.metrics.heightPixels) * 0.6d)));
        }
    }
}
