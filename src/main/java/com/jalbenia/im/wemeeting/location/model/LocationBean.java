/*
 * Plain mutable holder for a place: address parts, a display name, a uid and coordinates, filled
 * field by field by the search code. getDetailAddInput joins the address parts into one string,
 * and clone gives a field-for-field copy.
 */
package com.jalbenia.im.wemeeting.location.model;

/**
 * A place found by a geocode, POI or suggestion search.
 */
public class LocationBean implements Cloneable {
    private String province;
    private String city;
    private String district;
    private String street;
    private String streetNum;
    private String locName;
    private String addStr;
    private String uid;
    /**
     * Coordinates are primitives and default to 0.0, so a bean whose position was never set reads
     * as 0,0 and not as null.
     */
    private double latitude;
    private double longitude;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public void setStreetNum(String streetNum) {
        this.streetNum = streetNum;
    }

    public String getLocName() {
        return locName;
    }

    public void setLocName(String locName) {
        this.locName = locName;
    }

    public String getAddStr() {
        return addStr;
    }

    public void setAddStr(String addStr) {
        this.addStr = addStr;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Province, city, district, street and number joined, the parts that are known.
     */
    public String getDetailAddInput() {
        StringBuilder builder = new StringBuilder();
        // Fixed order from province down to number; null parts are skipped with no separator, e.g.
        // "Guangdong", "Shenzhen", null, "Shennan Rd", "1" gives "GuangdongShenzhenShennan Rd1",
        // and all null gives an empty string.
        String[] parts = {province, city, district, street, streetNum};
        for (String part : parts) {
            if (part != null) {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies each field; Strings are immutable and the coordinates are
            // primitives, so setters on the copy leave the original unchanged.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch cannot run; it is rethrown unchecked
            // so callers need no catch.
            throw new AssertionError(e);
        }
    }
}
