/*
 * Huawei push token result callback whose onResult ignores the result it receives.
 */
package com.jalbenia.im.wemeeting.core.activity;

import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.push.TokenResult;

 class MainActivityTokenResultCallback implements
		ResultCallback<TokenResult> {

	@Override
	public void onResult(TokenResult tokenResult) {
	}

}
