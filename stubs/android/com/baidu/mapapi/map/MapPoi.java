// Stand-in for the Baidu map SDK (not served by any registry): a point of interest tapped on the map (no tiles, so none is ever tapped).
package com.baidu.mapapi.map;

public class MapPoi {
}
