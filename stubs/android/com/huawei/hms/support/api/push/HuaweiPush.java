// Stand-in for the Huawei HMS push SDK 2.x (not served by any registry): the push API. A token (kept in the app's preferences)
// and the push state reach the app's PushReceiver as broadcasts to its own package; nothing is sent anywhere.
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

import java.security.SecureRandom;

public class HuaweiPush {

    public static final HuaweiPushApi HuaweiPushApi = new HuaweiPushApi() {
        @Override
        public PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            if (client == null || !client.isConnected()) {
                return new PendingResult<TokenResult>(new TokenResult(907135000));
            }
            Context context = client.getContext();
            SharedPreferences prefs = context.getSharedPreferences("hms_push_stand_in", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            // The token is made on the device and kept in the app's preferences, not issued by the
            // HMS service as in the Huawei SDK.
            if (token == null) {
                SecureRandom random = new SecureRandom();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 32; i++) {
                    sb.append(Integer.toHexString(random.nextInt(16)));
                }
                token = sb.toString();
                prefs.edit().putString("token", token).apply();
            }
            Intent intent = new Intent(PushReceiver.ACTION_TOKEN);
            intent.setPackage(context.getPackageName());
            intent.putExtra("device_token", token);
            intent.putExtra("belongId", context.getPackageName());
            context.sendBroadcast(intent);
            return new PendingResult<TokenResult>(new TokenResult(0));
        }

        @Override
        public void getPushState(HuaweiApiClient client) {
            if (client == null) {
                return;
            }
            Context context = client.getContext();
            Intent intent = new Intent(PushReceiver.ACTION_PUSH_STATE);
            intent.setPackage(context.getPackageName());
            intent.putExtra("push_state", client.isConnected());
            context.sendBroadcast(intent);
        }
    };

    private HuaweiPush() {
    }
}
