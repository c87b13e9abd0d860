/*
 * Static settings shared across the process; of these fields only value is private, and it is read
 * through a synchronized getter.
 */
package com.umeng.settings;

import com.umeng.common.settings.config.Build2;

public class Settings2
{
    private static int value = 1;
    
    public static boolean enabled = true;
    
    public static String[] keys =
    { Keys.primary, Keys.secondary };
    
    /**
     * Fixed when the class is initialized, copied from Build2.debug.
     */
    public static final boolean debug = Build2.debug;
    
    public static synchronized int getValue()
    {
        return value;
    }
    
}
