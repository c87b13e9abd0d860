/*
 * Static helpers around the Baidu map SDK: they hide map view children, move the camera, measure
 * and format distances, run three kinds of asynchronous search, and add info windows and markers.
 * Suggestion search, reverse geocoding with nearby points of interest, and in-city point or detail
 * search each keep one SDK search object and one caller listener in static fields. A call stores
 * the caller listener, usually destroys the previous object of that kind, creates a fresh one and
 * registers a new inner listener class. That listener turns the SDK result into LocationBean
 * objects, hands them to the stored caller listener, then calls the matching destroy method, which
 * releases the object and clears the listeners. Because the state is static, a new call of a kind
 * replaces the callback of any earlier pending call of that kind.
 */
package com.jalbenia.im.wemeeting.location.service;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchOption;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.baidu.mapapi.utils.DistanceUtil;
import com.jalbenia.im.wemeeting.location.model.LocationBean;

import java.util.ArrayList;
import java.util.List;

public class BaiduMapUtils {

    public static SuggestionSearch mSuggestionSearch;
    public static GeoCoder mGeoCoder;
    public static PoiSearch mPoiSearch;

    public static SuggestionsGetListener mSuggestionsGetListener;

    public static GeoCodeListener mGeoCodeListener;
    public static GeoCodePoiListener mGeoCodePoiListener;
    public static PoiSearchListener mPoiSearchListener;
    public static PoiDetailSearchListener mPoiDetailSearchListener;

    /**
     * 设置地图属性
     */
    public static void goneMapViewChild(MapView mapView, boolean openingJdImageVisible,
                                        boolean openedTwoButtonVisible) {
        // Walks only the direct children of the MapView. A true flag hides every ImageView or
        // ZoomControls child; a false flag leaves that kind of child as it is and does not make it
        // visible.
        int childCount = mapView.getChildCount();
        View child ;
        for (int i = 0; i < childCount; i++) {
            child = mapView.getChildAt(i);
            if (child instanceof ImageView && openingJdImageVisible) {
                child.setVisibility(View.GONE);
            }
            if (child instanceof ZoomControls && openedTwoButtonVisible) {
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the map centre to the point and sets the zoom level.
     */
    public static void animateMap(BaiduMap mMapBaidu, float latitude, float longitude, float zoom) {
        // Only target and zoom are set on the builder, and the change is animated rather than
        // applied at once.
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(new LatLng(latitude, longitude)).zoom(zoom);
        mMapBaidu.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    /**
     * 将地图焦点位置移动到目标位置
     */
    public static void moveToTarget(double latitude, double longitude, BaiduMap mMapBaidu) {
        // Unlike animateMap, this sets no zoom, only the new centre.
        LatLng cp1 = new LatLng(latitude, longitude);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(cp1);
        mMapBaidu.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    // -------------------- 地图查询 --------------------------------------
    // -------------------- 地图查询 --------------------------------------
    // -------------------- 地图查询 --------------------------------------

    /**
     * 获得两点间距离
     */
    public static String getDistanceWithUtil(double startLatitude, double startLongitude,
                                             double endLatitude, double endLongitude) {
        // Any coordinate of exactly 0 counts as missing and gives "0M", so a point on the equator
        // or the prime meridian gets no distance. Otherwise DistanceUtil gives metres, which are
        // cast to float and formatted by addUnit.
        if (Double.valueOf(startLatitude) instanceof Double && Double.valueOf(startLongitude) instanceof Double
                && Double.valueOf(endLatitude) instanceof Double
                && Double.valueOf(endLongitude) instanceof Double && startLatitude != 0 && startLongitude != 0
                && endLatitude != 0 && endLongitude != 0) {
            LatLng startLatLng = new LatLng(startLatitude, startLongitude);
            LatLng endLatLng = new LatLng(endLatitude, endLongitude);
            double distance = DistanceUtil.getDistance(startLatLng, endLatLng);
            // 距离换算
            String des = addUnit((float) distance);
            return des;
        }
        return "0M";
    }

    /**
     * 获得两点间距离    返回int数据
     */
    public static int getDistanceWithoutUtil(double startLatitude, double startLongitude,
                                             double endLatitude, double endLongitude) {
        // Uses the same zero guard as the String-returning overload but returns whole metres by
        // truncation, e.g. 1234.9 m gives 1234; a missing coordinate gives 0.
        if (Double.valueOf(startLatitude) instanceof Double && Double.valueOf(startLongitude) instanceof Double
                && Double.valueOf(endLatitude) instanceof Double
                && Double.valueOf(endLongitude) instanceof Double && startLatitude != 0 && startLongitude != 0
                && endLatitude != 0 && endLongitude != 0) {
            LatLng startLatLng = new LatLng(startLatitude, startLongitude);
            LatLng endLatLng = new LatLng(endLatitude, endLongitude);
            double distance = DistanceUtil.getDistance(startLatLng, endLatLng);
            return (int) distance;
        }
        return 0;
    }

    /**
     * 获得两点间距离
     */
    public static String getDistanceWithUtil(String startLatitudeStr, String startLongitudeStr,
                                             String endLatitudeStr, String endLongitudeStr) {
        // Any of the four strings that is null, empty, "null" or "0" gives "0M". Text such as
        // "0.0" passes this check and is parsed. Text that is not a number makes Double.valueOf
        // throw NumberFormatException.
        if (startLatitudeStr == null || startLatitudeStr.equals("") || startLatitudeStr.equals("null")
                ||startLatitudeStr.equals("0")|| startLongitudeStr == null || startLongitudeStr.equals("")
                || startLongitudeStr.equals("null") ||startLongitudeStr.equals("0") || endLatitudeStr == null
                || endLatitudeStr.equals("") || endLatitudeStr.equals("null") ||endLatitudeStr.equals("0")|| endLongitudeStr == null
                || endLongitudeStr.equals("") || endLongitudeStr.equals("null") ||endLongitudeStr.equals("0")) {
            return "0M";
        }

        double startLatitude = Double.valueOf(startLatitudeStr);
        double startLongitude = Double.valueOf(startLongitudeStr);
        double endLatitude = Double.valueOf(endLatitudeStr);
        double endLongitude = Double.valueOf(endLongitudeStr);

        LatLng startLatLng = new LatLng(startLatitude, startLongitude);
        LatLng endLatLng = new LatLng(endLatitude, endLongitude);
        double distance = DistanceUtil.getDistance(startLatLng, endLatLng);
        String des = addUnit((float) distance);
        return des;
    }

    /**
     * 在距离数值后拼接距离单位（米或千米）
     */
    public static String addUnit(float distance) {
        // Only an exact 0 gets the bare "0M"; a tiny value such as 0.001 rounds to 0.0 and gives
        // "0.0M".
        if (distance == 0) {
            return "0M";
        }
        // Values above 1000 m become kilometres rounded to two decimals, e.g. 1234.567 gives
        // 1.234567, then round(123.4567)=123, then "1.23KM". Exactly 1000 stays in metres as
        // "1000.0M", and 999.996 rounds up to "1000.0M".
        if (distance > 1000) {
            float num = distance / 1000;
            return (float) (Math.round(num * 100) / 100.0) + "KM";
        } else {
            // Metres are also rounded to two decimals, e.g. 12.345 gives round(1234.5)=1235, then
            // "12.35M".
            return (float) (Math.round(distance * 100) / 100.0) + "M";
        }
    }

    // -------------------- 地址联想 --------------------------------------
    // -------------------- 地址联想 --------------------------------------
    // -------------------- 地址联想 --------------------------------------

    /**
     * 根据联想词搜索地址信息
     */
    public static void getSuggestion(String viewCity, String key, SuggestionsGetListener listener) {
        // The listener is stored before the null check so that the failure branch can report to
        // it; destroySuggestion then clears it.
        mSuggestionsGetListener = listener;
        if (viewCity != null && key != null) {
            if (mSuggestionSearch != null) {
                // The static listener has already been replaced above, so an earlier caller whose
                // search is dropped here gets no callback.
                mSuggestionSearch.destroy(); // Drops the request that has not answered yet.
            }
            mSuggestionSearch = SuggestionSearch.newInstance(); // 联想搜索
            mSuggestionSearch.setOnGetSuggestionResultListener(new MySuggestionListener());
            mSuggestionSearch.requestSuggestion(new SuggestionSearchOption().keyword(key.toString())
                    .city(viewCity));
        } else {
            if (mSuggestionsGetListener != null) {
                mSuggestionsGetListener.onGetFailed();
            }
            destroySuggestion();
        }
    }

    public static class MySuggestionListener implements OnGetSuggestionResultListener {

        @Override
        public void onGetSuggestionResult(SuggestionResult suggestionResult) {
            // A null result or null suggestion list is a failure. Otherwise only entries with a
            // non-null key are kept, so onGetSucceed can receive an empty list.
            if (suggestionResult != null && suggestionResult.getAllSuggestions() != null) {
                List<LocationBean> datas = new ArrayList<>();
                for (SuggestionResult.SuggestionInfo info : suggestionResult.getAllSuggestions()) {
                    if (info.key != null) {
                        LocationBean bean = new LocationBean();
                        bean.setCity(info.city);
                        bean.setDistrict(info.district);
                        bean.setLocName(info.key);
                        datas.add(bean);
                    }
                }
                if (mSuggestionsGetListener != null) {
                    mSuggestionsGetListener.onGetSucceed(datas);
                }
                // Both branches release the search and clear the listener after the callback, so
                // each request reports at most once.
                destroySuggestion();
            } else {
                if (mSuggestionsGetListener != null) {
                    mSuggestionsGetListener.onGetFailed();
                }
                destroySuggestion();
            }
        }

    }

    /**
     * 释放【地址联想通】搜索资源
     */
    public static void destroySuggestion() {
        if (mSuggestionSearch != null) {
            mSuggestionSearch.destroy();
            mSuggestionSearch = null;
        }
        mSuggestionsGetListener = null;
    }

    public interface SuggestionsGetListener {
        void onGetSucceed(List<LocationBean> datas);

        void onGetFailed();
    }

    // -------------------- 通过经纬度搜索附近热点信息 --------------------------------------
    // -------------------- 通过经纬度搜索附近热点信息 --------------------------------------
    // -------------------- 通过经纬度搜索附近热点信息 --------------------------------------

    /**
     * 获得地址信息的同时获得附近地点列表
     */
    public static void getPoisByGeoCode(double latitude, double longitude, GeoCodePoiListener listener) {
        // Only a reverse geocode is started here, so the answer arrives in
        // onGetReverseGeoCodeResult.
        mGeoCodePoiListener = listener;
        if (mGeoCoder != null) {
            mGeoCoder.destroy(); // Drops the request that has not answered yet.
        }
        mGeoCoder = GeoCoder.newInstance();
        mGeoCoder.setOnGetGeoCodeResultListener(new MyGeoCodeListener());
        mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(latitude, longitude)));
    }

    public static class MyGeoCodeListener implements OnGetGeoCoderResultListener {

        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {
            // A successful forward geocode result is chained into a reverse geocode of the found
            // location on the same mGeoCoder. The final address and nearby points then arrive
            // through onGetReverseGeoCodeResult, and the listeners are not called here on success.
            if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {// 详细地址转换成经纬度
                mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(result.getLocation()));// 经纬度获得附近信息
            } else {
                if (mGeoCodeListener != null) {
                    mGeoCodeListener.onGetFailed();
                }
                if (mGeoCodePoiListener != null) {
                    mGeoCodePoiListener.onGetFailed();
                }
                destroyGeoCode();
            }
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseResult) {
            // On success, each address part is copied only when it is non-empty, so the bean keeps
            // its own default for any missing part. The street also becomes the location name.
            if (reverseResult != null && reverseResult.error == SearchResult.ERRORNO.NO_ERROR) {
                LocationBean bean = new LocationBean();
                if (reverseResult != null) {
                    bean.setAddStr(reverseResult.getAddress());
                    if (reverseResult.getAddressDetail() != null) {
                        if (!TextUtils.isEmpty(reverseResult.getAddressDetail().province)) {
                            bean.setProvince(reverseResult.getAddressDetail().province);
                        }
                        if (!TextUtils.isEmpty(reverseResult.getAddressDetail().city)) {
                            bean.setCity(reverseResult.getAddressDetail().city);
                        }
                        if (!TextUtils.isEmpty(reverseResult.getAddressDetail().district)) {
                            bean.setDistrict(reverseResult.getAddressDetail().district);
                        }
                        if (!TextUtils.isEmpty(reverseResult.getAddressDetail().street)) {
                            bean.setLocName(reverseResult.getAddressDetail().street);
                            bean.setStreet(reverseResult.getAddressDetail().street);
                        }
                        if (!TextUtils.isEmpty(reverseResult.getAddressDetail().streetNumber)) {
                            bean.setStreetNum(reverseResult.getAddressDetail().streetNumber);
                        }
                    }
                    // A latitude or longitude of exactly 0 is not copied into the bean.
                    if (reverseResult.getLocation() != null) {
                        if (reverseResult.getLocation().latitude != 0) {
                            bean.setLatitude(reverseResult.getLocation().latitude);
                        }
                        if (reverseResult.getLocation().longitude != 0) {
                            bean.setLongitude(reverseResult.getLocation().longitude);
                        }
                    }
                }
                // Both kinds of caller listener can be set at once. GeoCodeListener gets only the
                // bean; GeoCodePoiListener also gets the nearby point list from the reverse
                // result.
                if (mGeoCodeListener != null) {
                    mGeoCodeListener.onGetSucceed(bean);
                }
                if (mGeoCodePoiListener != null) {
                    mGeoCodePoiListener.onGetSucceed(bean, reverseResult.getPoiList());
                }
                // Releases the geocoder and clears both listeners, so a later result cannot reach
                // these callers.
                destroyGeoCode();
            } else {
                if (mGeoCodeListener != null) {
                    mGeoCodeListener.onGetFailed();
                }
                if (mGeoCodePoiListener != null) {
                    mGeoCodePoiListener.onGetFailed();
                }
                destroyGeoCode();
            }
        }
    }

    /**
     * 释放【通过经纬度搜索附近热点信息】搜索资源
     */
    public static void destroyGeoCode() {
        if (mGeoCoder != null) { // 附近信息
            mGeoCoder.destroy();
            mGeoCoder = null;
        }
        mGeoCodeListener = null;
        mGeoCodePoiListener = null;
    }

    public interface GeoCodeListener {
        void onGetSucceed(LocationBean bean);

        void onGetFailed();
    }

    public interface GeoCodePoiListener {
        void onGetSucceed(LocationBean bean , List<PoiInfo> poiList);

        void onGetFailed();
    }

    // -------------------- poi搜索 --------------------------------------
    // -------------------- poi搜索 --------------------------------------
    // -------------------- poi搜索 --------------------------------------

    /**
     * 根据地址名搜索地址信息
     */
    public static void getPoiByPoiSearch(String viewCity, String key, int pageNum, PoiSearchListener listener) {
        // pageNum selects which page of in-city results the SDK returns. Apart from that, the flow
        // matches getSuggestion: store the listener, drop the pending search, and create a new
        // one.
        mPoiSearchListener = listener;
        if (viewCity != null && key != null) {
            if (mPoiSearch != null) {
                mPoiSearch.destroy(); // Drops the request that has not answered yet.
            }
            mPoiSearch = PoiSearch.newInstance();
            mPoiSearch.setOnGetPoiSearchResultListener(new MyPoiSearchListener());
            mPoiSearch.searchInCity(new PoiCitySearchOption().city(viewCity)
                    .keyword(key).pageNum(pageNum));
        } else {
            if (mPoiSearchListener != null) {
                mPoiSearchListener.onGetFailed();
            }
            destroyPoiSearch();
        }
    }

    /**
     * 根据PoiUid搜索Poi详情信息
     */
    public static void getPoiDetailByPoiSearch(String uid, PoiDetailSearchListener listener) {
        // Unlike the other entry points, this reuses an existing mPoiSearch and only swaps its
        // result listener. Because list and detail searches share mPoiSearch and destroyPoiSearch
        // clears both listeners, whichever search finishes first ends callbacks for the other.
        mPoiDetailSearchListener = listener;
        if (mPoiSearch == null) {
            mPoiSearch = PoiSearch.newInstance();
        }
        mPoiSearch.setOnGetPoiSearchResultListener(new MyPoiSearchListener());
        mPoiSearch.searchPoiDetail(new PoiDetailSearchOption().poiUid(uid));
    }

    public static class MyPoiSearchListener implements OnGetPoiSearchResultListener {

        @Override
        public void onGetPoiResult(PoiResult result) {
            // Failure is a null result, RESULT_NOT_FOUND, or a null point list. Other error codes
            // that still carry a list take the success path.
            if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND || result.getAllPoi() == null) {
                if (mPoiSearchListener != null) {
                    mPoiSearchListener.onGetFailed();
                }
                destroyPoiSearch();
            } else {
                List<LocationBean> datas = new ArrayList<>();
                if (result.getAllPoi() != null) {
                    for (PoiInfo info : result.getAllPoi()) {
                        // A bus or subway line carries no point, so it cannot be picked.
                        if (info.location == null) {
                            continue;
                        }
                        LocationBean bean = new LocationBean();
                        bean.setAddStr(info.address);
                        bean.setCity(info.city);
                        bean.setLatitude(info.location.latitude);
                        bean.setLongitude(info.location.longitude);
                        bean.setUid(info.uid);
                        bean.setLocName(info.name);
                        datas.add(bean);
                        Log.i("BaiduMapUtils", "lat==" + info.location.latitude + "--lon==" + info.location.longitude
                                + "--热点名==" + info.name);
                    }
                }
                // The raw PoiResult is passed along with the beans, so the caller can read data
                // that was not copied into them.
                if (mPoiSearchListener != null) {
                    mPoiSearchListener.onGetSucceed(datas , result);
                }
                destroyPoiSearch();
            }
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailResult result) {
            // On NO_ERROR, name, address, location and uid are copied into the bean; on any other
            // outcome the caller gets onGetFailed. Both branches release the shared search.
            if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                LocationBean bean = new LocationBean();
                bean.setLocName(result.getName());
                bean.setAddStr(result.getAddress());
                bean.setLatitude(result.getLocation().latitude);
                bean.setLongitude(result.getLocation().longitude);
                bean.setUid(result.getUid());
                if (mPoiDetailSearchListener != null) {
                    mPoiDetailSearchListener.onGetSucceed(bean);
                }
                destroyPoiSearch();
            } else {
                if (mPoiDetailSearchListener != null) {
                    mPoiDetailSearchListener.onGetFailed();
                }
                destroyPoiSearch();
            }
        }

        /**
         * Indoor results call no listener and do not release mPoiSearch.
         */
        @Override
        public void onGetPoiIndoorResult(PoiIndoorResult result) {

        }

    }

    /**
     * 释放【地址简单搜索】搜索资源
     */
    public static void destroyPoiSearch() {
        // Clears the listeners of both list and detail searches, since they share this one search
        // object.
        if(mPoiSearch != null) {
            mPoiSearch.destroy();
            mPoiSearch = null;
        }
        mPoiSearchListener = null;
        mPoiDetailSearchListener = null;
    }

    public interface PoiSearchListener {
        void onGetSucceed(List<LocationBean> datas , PoiResult result);

        void onGetFailed();
    }

    public interface PoiDetailSearchListener {
        void onGetSucceed(LocationBean datas);

        void onGetFailed();
    }

    // *********************** 覆盖物相关操作 **********************************************************

    /**
     * 显示【View形式】InfoWindow 在地图上
     */
    public static InfoWindow showInfoWindowByView(double latitude, double longitude, BitmapDescriptor bitmap, BaiduMap mMapBaidu,
                                                  int yOffset, boolean isToCenter, InfoWindow.OnInfoWindowClickListener listener) {
        // The bitmap is drawn at the point, shifted by yOffset, and clicks go to the listener. The
        // window is returned so that the caller can refer to it later.
        InfoWindow mInfoWindow = new InfoWindow(bitmap, new LatLng(latitude, longitude), yOffset, listener);
        mMapBaidu.showInfoWindow(mInfoWindow);
        if (isToCenter) {
            moveToTarget(latitude, longitude, mMapBaidu);
        }
        return mInfoWindow;
    }

    /**
     * 显示【Marker形式】Marker 在地图上
     */
    public static Marker showMarkerByResource(double latitude, double longitude, int resId, BaiduMap mMapBaidu,
                                              int zIndex, boolean isToCenter) {
        // The icon comes from a drawable resource and the marker is draggable. The camera is moved
        // before the overlay is added, and the overlay returned by addOverlay is cast to Marker.
        BitmapDescriptor mMarker = BitmapDescriptorFactory.fromResource(resId);
        MarkerOptions opo = new MarkerOptions().position(new LatLng(latitude, longitude)).icon(mMarker)
                .zIndex(zIndex).draggable(true);
        if (isToCenter) {
            moveToTarget(latitude, longitude, mMapBaidu);
        }
        return (Marker) mMapBaidu.addOverlay(opo);
    }
}
