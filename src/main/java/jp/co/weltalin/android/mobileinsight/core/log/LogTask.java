/*
 * Wraps one call to EventLogSender.send, with fixed credentials and a null config, so a
 * java.util.Timer can run it repeatedly.
 */
package jp.co.weltalin.android.mobileinsight.core.log;

import android.content.Context;

import java.util.TimerTask;

import jp.co.weltalin.android.mobileinsight.MobileInsightException;
import jp.co.weltalin.android.mobileinsight.util.Logger;

/**
 * {@link LogScheduler} が定期的に実行する、イベントログの送信タスクです。
 */
public class LogTask extends TimerTask {

    private Context context;
    private String appId;
    private String appSecret;

    public LogTask(Context context, String appId, String appSecret) {
        this.context = context;
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    public void run() {
        Logger.verbose("Periodic sending of EventLog");
        try {
            EventLogSender.send(context, appId, appSecret, null);
        } catch (MobileInsightException e) {
            Logger.warn("Failed to send EventLog periodically. " + e);
        } catch (Exception e) {
            // Catching every exception keeps it from leaving run. An exception thrown out of a
            // TimerTask stops the Timer thread and ends all later sends.
            Logger.debug("Failed to send EventLog periodically.", e);
        }
    }
}
