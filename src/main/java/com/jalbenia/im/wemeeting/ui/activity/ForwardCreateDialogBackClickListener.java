package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

/**
 * Back button. It finishes this screen without setting a result.
 */
class ForwardCreateDialogBackClickListener implements View.OnClickListener {
    final ForwardMessageCreateDialogActivity activity;

    ForwardCreateDialogBackClickListener(ForwardMessageCreateDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.finish();
    }
}
