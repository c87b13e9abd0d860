// Stand-in for the Baidu search SDK (not served by any registry): the address and nearby points found for a coordinate.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    private String address;
    private AddressComponent addressDetail;
    private LatLng location;
    private List<PoiInfo> poiList;

    public static class AddressComponent {
        public String province;
        public String city;
        public String district;
        public String street;
        public String streetNumber;
    }

    public ReverseGeoCodeResult() {
    }

    ReverseGeoCodeResult(LatLng location, String address) {
        this.location = location;
        if (address != null) {
            this.address = address;
            this.poiList = new ArrayList<PoiInfo>();
            error = ERRORNO.NO_ERROR;
        }
    }

    public String getAddress() {
        return address;
    }

    /**
     * Nothing here ever sets the address detail, so this gives null even when the result is
     * NO_ERROR; the Baidu SDK fills it on success.
     */
    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    public LatLng getLocation() {
        return location;
    }

    public List<PoiInfo> getPoiList() {
        return poiList;
    }
}
