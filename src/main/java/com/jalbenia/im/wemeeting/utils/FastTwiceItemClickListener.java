/*
 * Base list-item click listener whose subclasses call isTimeEnabled to drop item clicks that
 * arrive within one second of the last accepted one.
 */
package com.jalbenia.im.wemeeting.utils;

import android.widget.AdapterView;

public abstract class FastTwiceItemClickListener implements AdapterView.OnItemClickListener{

    private static final long MIN_CLICK_INTERVAL=1000;
    /**
     * Static, so the window is shared by all subclasses of this listener, but it is separate from
     * the timestamp in FastTwiceClickListener.
     */
    private static long lastTimeMillis;

    protected boolean isTimeEnabled(){
        long timeMillis = System.currentTimeMillis();
        long temp = timeMillis-lastTimeMillis;
        if(temp > MIN_CLICK_INTERVAL){
            lastTimeMillis = timeMillis;
            return true;
        }else{
            return false;
        }
    }

}
