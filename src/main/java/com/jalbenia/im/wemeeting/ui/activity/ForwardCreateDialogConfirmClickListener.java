package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

import java.util.List;

class ForwardCreateDialogConfirmClickListener implements View.OnClickListener {
    final ForwardMessageCreateDialogActivity activity;

    ForwardCreateDialogConfirmClickListener(ForwardMessageCreateDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The label is exactly "确认" only when nothing is selected, so a tap with no selection
        // creates no dialogs.
        if (!this.activity.tvAction.getText().toString().equals("确认")) {
            this.activity.createDialogs((List) this.activity.adapter.getSelectedItems());
        }
    }
}
