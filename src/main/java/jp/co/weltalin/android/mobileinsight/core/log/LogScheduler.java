/*
 * Holds one process-wide Timer that periodically runs LogTask; start creates it only when none
 * exists, and stop cancels and clears it so a later start can create a fresh one.
 */
package jp.co.weltalin.android.mobileinsight.core.log;

import android.content.Context;

import java.util.Timer;

import jp.co.weltalin.android.mobileinsight.core.store.ConfigStore;

/**
 * 送信用の Timer を管理します。
 */
public class LogScheduler {

    private static LogScheduler sLogScheduler = new LogScheduler();

    private Timer mTimer;

    private LogScheduler() {
    }

    public static LogScheduler getInstance() {
        return sLogScheduler;
    }

    /**
     * 送信用のタイマータスクを開始します。
     *
     * @param context             Context
     * @param yssAppAccountId     YssAppAccountId
     * @param yssAppLicenseString YssAppLicenseString
     */
    public synchronized void start(Context context, String yssAppAccountId, String yssAppLicenseString) {
        if (mTimer == null) {
            int interval_seconds = ConfigStore.ThresholdStore.getIntervalSeconds(context);
            mTimer = new Timer();
            LogTask intervalTask = new LogTask(context, yssAppAccountId, yssAppLicenseString);
            // The configured seconds serve as both first delay and period: 60 gives a first run
            // after 60000 ms, then every 60000 ms.
            mTimer.schedule(intervalTask, (interval_seconds * 1000), (interval_seconds * 1000));
        }
    }

    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }
}
