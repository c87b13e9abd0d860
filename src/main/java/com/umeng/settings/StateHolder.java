/*
 * Static state shared process-wide: a public label, plus a private token, Listener and Loader.
 */
package com.umeng.settings;

import com.umeng.common.settings.loader.Loader;
import com.umeng.common.settings.listener.Listener;

public class StateHolder
{
    
    /**
     * Starts empty rather than null.
     */
    public static String label = "";
    
    private static String token;
    
    private static Listener listener;
    
    private static Loader handler;
}
