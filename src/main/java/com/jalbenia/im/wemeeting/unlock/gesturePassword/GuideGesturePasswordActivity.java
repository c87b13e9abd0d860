/*
 * Shows a guide screen whose button starts setting up a new gesture pattern.
 */
package com.jalbenia.im.wemeeting.unlock.gesturePassword;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalbenia.im.wemeeting.App;
import com.jalbenia.im.wemeeting.R;

public class GuideGesturePasswordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesturepassword_guide);
		findViewById(R.id.gesturepwd_guide_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes any stored pattern first so CreateGesturePasswordActivity starts
						// from none, then this guide closes.
						App.getInstance().getLockPatternUtils().clearLock();
						
						Intent intent = new Intent(GuideGesturePasswordActivity.this,
								CreateGesturePasswordActivity.class);
						startActivity(intent);
						
						finish();
					}
				});
	}

}
