/*
 * Holds a static flag for whether the activity is in the foreground. It starts false;
 * PuzzmatsuActivity sets it on resume and clears it on pause.
 */
package com.pridatra.puzzmatsu2;

import android.support.multidex.MultiDexApplication;

public class PuzzmatsuApplication extends MultiDexApplication {
    private static boolean _isActive = false;

    public static void setInActive() {
        _isActive = false;
    }

    public static void setActive() {
        _isActive = true;
    }

    public static boolean isActive() {
        return _isActive;
    }
}
