/*
 * Closes the activity's dialog. The download, favorite, forward and open listeners close the same
 * mDialog.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final FileDetailActivity activity;

    DismissClickListener(FileDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.mDialog.dismiss();
    }
}
