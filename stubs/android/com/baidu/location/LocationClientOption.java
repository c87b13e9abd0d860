// Stand-in for the Baidu LBS SDK (not served by any registry): the options of a location client.
package com.baidu.location;

public class LocationClientOption {
    private int scanSpan;

    /** The position reported is the one set, whatever the coordinate type. */
    public void setCoorType(String coorType) {
    }

    /** Interval between fixes in ms; below 1000 the client reports once per start. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }
}
