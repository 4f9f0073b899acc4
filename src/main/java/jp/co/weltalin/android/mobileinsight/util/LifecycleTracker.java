/*
 * Ties measurement to the activity lifecycle. register installs one callback that calls
 * AppTracking.trackStart on every resume and trackFinish on every pause, with errors logged rather
 * than thrown. When the user moves between activities, Android pauses the old one before resuming
 * the new one, so each switch yields a finish followed by a start. The started and finished flags
 * are separate shared state, read and written under the class lock so that threads see consistent
 * values.
 */
package jp.co.weltalin.android.mobileinsight.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import jp.co.weltalin.android.mobileinsight.tracking.AppTracking;

/**
 * 計測の開始・終了の状態を持ち、Activityのライフサイクルに合わせて計測を開始・終了します。
 */
public class LifecycleTracker {

    private static boolean sStarted = false;
    private static boolean sFinished = false;

    public static synchronized boolean isStarted() {
        return sStarted;
    }

    public static synchronized void setStarted(boolean started) {
        sStarted = started;
    }

    public static synchronized boolean isFinished() {
        return sFinished;
    }

    public static synchronized void setFinished(boolean finished) {
        sFinished = finished;
    }

    /**
     * Activityの onResume で計測を開始し、onPause で終了するよう登録します。
     *
     * @param application Application
     * @param appId       APP ID
     * @param appSecret   APP SECRET
     */
    public static void register(Application application, final String appId, final String appSecret) {
        // Each call adds another callback, so registering twice makes every resume and pause reach
        // AppTracking twice.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityResumed(Activity activity) {
                try {
                    // The application context is passed rather than the activity, so the tracking
                    // code does not keep the activity alive.
                    AppTracking.trackStart(activity.getApplicationContext(), appId, appSecret);
                } catch (Exception e) {
                    Logger.error("TrackingStart error.", e);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                try {
                    AppTracking.trackFinish(activity.getApplicationContext());
                } catch (Exception e) {
                    Logger.debugError("TrackingFinish error.", e);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        Logger.debug("Registered ActivityLifecycleCallbacks");
    }
}
