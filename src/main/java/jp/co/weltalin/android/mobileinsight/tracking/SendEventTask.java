/*
 * Background task started by AppTracking.sendEventTracking. It checks the INTERNET permission and
 * the advertising ID, loads the config, starts the periodic LogScheduler if the stored flag
 * allows, then hands the stored events to EventLogSender. Every failure is logged and swallowed,
 * and doInBackground returns 1 either way.
 */
package jp.co.weltalin.android.mobileinsight.tracking;

import android.content.Context;
import android.os.AsyncTask;

import jp.co.weltalin.android.mobileinsight.MobileInsightException;
import jp.co.weltalin.android.mobileinsight.core.config.Config;
import jp.co.weltalin.android.mobileinsight.core.log.EventLogSender;
import jp.co.weltalin.android.mobileinsight.core.log.LogScheduler;
import jp.co.weltalin.android.mobileinsight.core.store.setting.PeriodicSendSetting;
import jp.co.weltalin.android.mobileinsight.util.AdvertisingIdUtil;
import jp.co.weltalin.android.mobileinsight.util.Logger;
import jp.co.weltalin.android.mobileinsight.util.PermissionChecker;

public class SendEventTask extends AsyncTask<String, Void, Integer> {

    private Context context;
    private String appId;
    private String appSecret;


    public SendEventTask(Context context, String appId, String appSecret) {
        this.context = context;
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            sendEventLog();
        } catch (Exception e) {
            Logger.debug("Failed to send EventTracking.", e);
        }

        return 1;
    }

    /**
     * The lock is this task instance, and sendEventTracking creates a new instance for each call.
     */
    private synchronized void sendEventLog() {
        if (!PermissionChecker.hasInternetPermission(context)) {
            Logger.error("Failed to send custom event log. INTERNET Permission denied.");
            return;
        }

        // 広告IDの取得できない端末の場合は処理を行わない
        if (AdvertisingIdUtil.getAdvertisingId(context) == null) {
            Logger.warn("Advertising ID is not available.");
            return;
        }

        // A failed load is only logged; the send below still runs, with a null config when loading
        // threw or returned null.
        Config config = null;
        try {
            config = ConfigLoader.load(context, appId, appSecret);
        } catch (MobileInsightException e) {
            Logger.warn("Failed to load configuratin for sending event log");
        }

        // フラグがtrueの場合は定期送信を開始
        if (PeriodicSendSetting.isEnabled(context)) {
            LogScheduler.getInstance().start(context, appId, appSecret);
        }

        // イベントログを取得しAPIにリクエストを送信
        try {
            EventLogSender.send(context, appId, appSecret, config);
        } catch (MobileInsightException e) {
            Logger.warn("Failed to send EventLog.");
            Logger.warn(e.toString());
        }
    }

}
