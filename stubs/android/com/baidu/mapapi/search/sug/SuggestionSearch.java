// Stand-in for the Baidu search SDK (not served by any registry): a keyword completion with no data. Every request
// is answered, on the main thread, with RESULT_NOT_FOUND and no suggestions.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.SearchAnswers;

public class SuggestionSearch {
    private OnGetSuggestionResultListener listener;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        final SuggestionResult result = new SuggestionResult();
        SearchAnswers.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetSuggestionResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
