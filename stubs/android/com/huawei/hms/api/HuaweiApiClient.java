// Stand-in for the Huawei HMS push SDK 2.x (not served by any registry): the connection to HMS; connecting always succeeds.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiClient {
    private final Context context;
    private boolean connected;

    private HuaweiApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public HuaweiApiClient build() {
            return new HuaweiApiClient(context);
        }
    }
}
