// Stand-in for the Baidu search SDK (not served by any registry): completions for a typed keyword.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class SuggestionResult extends SearchResult {
    private List<SuggestionInfo> allSuggestions;

    public static class SuggestionInfo {
        public String key;
        public String city;
        public String district;
    }

    public List<SuggestionInfo> getAllSuggestions() {
        return allSuggestions;
    }
}
