/*
 * Declares an IntentService whose no-argument constructor names its worker thread after the class,
 * while the second constructor lets callers pass their own name.
 */
package com.jalbenia.im.wemeeting.appUpdate;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

public class UpdateAppService extends IntentService {
    public UpdateAppService() {
        super("UpdateAppService");
    }

    public UpdateAppService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
    }
}
