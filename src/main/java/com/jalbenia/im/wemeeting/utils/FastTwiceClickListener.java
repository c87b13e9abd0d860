/*
 * Base click listener whose subclasses call isTimeEnabled to ignore any click that comes within
 * one second of the last accepted click.
 */
package com.jalbenia.im.wemeeting.utils;

import android.view.View;

public abstract class FastTwiceClickListener implements View.OnClickListener {
    /**
     * Static, so one timestamp is shared by every instance of every subclass, and a click on one
     * view also blocks clicks on other views for one second.
     */
    private static long lastTimeMillis;
    private static final long MIN_CLICK_INTERVAL = 1000;

    public boolean isTimeEnabled() {
        long timeMillis=System.currentTimeMillis();
        long temp= timeMillis - lastTimeMillis;
        if(temp > MIN_CLICK_INTERVAL){
            lastTimeMillis = timeMillis;
            return true;
        }else{
            return false;
        }
    }
}
