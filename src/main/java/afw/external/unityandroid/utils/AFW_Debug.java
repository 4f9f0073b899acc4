/*
 * Sends debug, error and warning messages to the Android log under one tag, only while mDebugLog
 * is set; it starts as true.
 */
package afw.external.unityandroid.utils;

import android.util.Log;

public class AFW_Debug {
    private static boolean mDebugLog = true;
    private static final String TAG = "unityandroid";
    public static void log(String msg) {
        if(mDebugLog) Log.d(TAG,msg);
    }
    public static void error(String msg){
        if(mDebugLog) Log.e(TAG,msg);
    }
    public static void warning(String msg){
        if(mDebugLog) Log.w(TAG,msg);
    }
}
