package com.jalbenia.im.wemeeting.utils.qb;

import android.app.Dialog;
import android.content.Context;

import com.jalbenia.im.wemeeting.R;

/**
 * A small borderless dialog with a spinner, shown while a search or load runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.Dialog);
        setContentView(R.layout.dialog_loading);
    }
}
