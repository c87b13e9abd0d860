// Stand-in for the Baidu search SDK (not served by any registry): indoor points found by a search.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
