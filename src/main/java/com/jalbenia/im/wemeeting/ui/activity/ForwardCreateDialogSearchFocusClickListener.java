package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class ForwardCreateDialogSearchFocusClickListener implements View.OnClickListener {
    final ForwardMessageCreateDialogActivity activity;

    ForwardCreateDialogSearchFocusClickListener(ForwardMessageCreateDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Tapping the hint focuses the search box. The hint is gone, so it gives up its space.
        this.activity.edSearch.requestFocus();
        this.activity.textHint.setVisibility(View.GONE);
    }
}
