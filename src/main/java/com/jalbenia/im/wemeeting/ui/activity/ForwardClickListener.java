/*
 * Opens ForwardMessageActivity with the activity's file message under the "message" extra, then
 * closes the dialog. The forwarding itself happens in that activity.
 */
package com.jalbenia.im.wemeeting.ui.activity;

import android.content.Intent;
import android.view.View;

class ForwardClickListener implements View.OnClickListener {
    final FileDetailActivity activity;

    ForwardClickListener(FileDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this.activity, ForwardMessageActivity.class);
        intent.putExtra("message", this.activity.fileMessage);
        this.activity.startActivity(intent);
        this.activity.mDialog.dismiss();
    }
}
