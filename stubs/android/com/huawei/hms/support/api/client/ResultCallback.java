// Stand-in for the Huawei HMS push SDK 2.x (not served by any registry): receives an API result.
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {
    void onResult(R result);
}
