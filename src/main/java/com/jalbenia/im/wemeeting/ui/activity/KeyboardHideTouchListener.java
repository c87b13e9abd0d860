/*
 * Hides the input panel and soft keyboard when a touch ends on the view this listener is attached
 * to.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.MotionEvent;
import android.view.View;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;

class KeyboardHideTouchListener implements View.OnTouchListener {
    private final ChatActivity activity;

    KeyboardHideTouchListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            KPSwitchConflictUtil.hidePanelAndKeyboard(activity.mPanelRoot);
        }
        // Returning false leaves the event unconsumed, so the view still gets its own scroll and
        // click handling.
        return false;
    }
}
