// Stand-in for the Huawei HMS push SDK 2.x (not served by any registry): the push calls.
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

public interface HuaweiPushApi {
    PendingResult<TokenResult> getToken(HuaweiApiClient client);

    void getPushState(HuaweiApiClient client);
}
