// Stand-in for the Baidu search SDK (not served by any registry): a geocoder with no address data. A reverse lookup is
// answered, on the main thread, with the address given by the system property "wemeeting.address" (no nearby points),
// or with RESULT_NOT_FOUND when it is not set; every other lookup with RESULT_NOT_FOUND.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchAnswers;

public class GeoCoder {
    public static final String ADDRESS_PROPERTY = "wemeeting.address";
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(option.location,
                System.getProperty(ADDRESS_PROPERTY));
        SearchAnswers.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
