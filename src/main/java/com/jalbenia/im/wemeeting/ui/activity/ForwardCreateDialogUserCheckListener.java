/*
 * Keeps the confirm button's label in step with the selected count: plain "确认" at zero, otherwise
 * the count in brackets, so 3 selected users show "确认(3)".
 */
package com.jalbenia.im.wemeeting.ui.activity;

import com.jalbenia.im.wemeeting.ui.adapter.SelectUserAdapter;

class ForwardCreateDialogUserCheckListener implements SelectUserAdapter.OnUserCheck {
    final ForwardMessageCreateDialogActivity activity;

    ForwardCreateDialogUserCheckListener(ForwardMessageCreateDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void currentSelectedNum(int num) {
        if (num == 0) {
            this.activity.tvAction.setText("确认");
        } else {
            this.activity.tvAction.setText("确认(" + num + ")");
        }
    }
}
