/*
 * Dialog button handler that does nothing but dismiss the clicked dialog.
 */
package com.jalbenia.im.wemeeting.core.activity;

import android.content.DialogInterface;

 class MainActivityDismissListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
