/*
 * Drives the tracking lifecycle through static methods. trackStart opens or resumes a session, and
 * trackFinish stores the time the session ended; the next trackStart uses that stored time to pick
 * a first, continuing or new session. The other entry points (referrer, deep link, app update,
 * custom events) add entries to EventLogStore. sendEventTracking runs a SendEventTask on a
 * background thread, which loads the config and sends the stored log. LifecycleTracker's started
 * and finished flags tie the calls together: referrer and deep-link events count only after
 * trackStart, and trackStart and trackFinish each clear the other's guard.
 */
package jp.co.weltalin.android.mobileinsight.tracking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import jp.co.weltalin.android.mobileinsight.MobileInsightException;
import jp.co.weltalin.android.mobileinsight.core.adid.GoogleAdvertisingIdFetcher;
import jp.co.weltalin.android.mobileinsight.core.adid.GoogleAdvertisingIdFetcherListener;
import jp.co.weltalin.android.mobileinsight.core.log.EventLogStore;
import jp.co.weltalin.android.mobileinsight.core.log.EventValidator;
import jp.co.weltalin.android.mobileinsight.core.log.LogScheduler;
import jp.co.weltalin.android.mobileinsight.core.log.RecentEventLog;
import jp.co.weltalin.android.mobileinsight.core.event.SessionStore;
import jp.co.weltalin.android.mobileinsight.core.referrer.ReferrerStore;
import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;
import jp.co.weltalin.android.mobileinsight.defaultevent.DefaultEventValidator;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIDefaultEvent;
import jp.co.weltalin.android.mobileinsight.util.AppUpdateUtil;
import jp.co.weltalin.android.mobileinsight.util.EnvironmentChecker;
import jp.co.weltalin.android.mobileinsight.util.LifecycleTracker;
import jp.co.weltalin.android.mobileinsight.util.Logger;
import jp.co.weltalin.android.mobileinsight.util.TimeUtil;

public class AppTracking {

    /**
     * Monitor for the check-and-set of the started flag in trackStart; trackEvent is synchronized
     * on the class instead, so the two do not exclude each other.
     */
    private static final Object lock = new Object();

    // 計測タグの設定
    public static void trackStart(final Context context, final String appId, final String appSecret) throws MobileInsightException {
        Logger.info("[APPTRACKING START]");
        // 既にTrackingStart()が呼ばれているかチェック
        synchronized (lock) {
            // The flag is tested and set under one lock so that only one of two concurrent calls
            // goes on. It is set before the argument checks and reset after them if any check
            // fails, so a later call can try again.
            if (LifecycleTracker.isStarted()) {
                Logger.info("TrackingStart is canceled. Already executed.");
                return;
            }
            LifecycleTracker.setStarted(true);
        }

        // Every check runs even after one fails, so all problems are logged in one call before the
        // method returns.
        boolean canStartTrack = true;

        if (context == null) {
            Logger.error("TrackingStart is canceled. Context is null.");
            canStartTrack = false;
        }
        if (TextUtils.isEmpty(appId)) {
            Logger.warn("TrackingStart is canceled. APP ID is null.");
            canStartTrack = false;
        }
        if (TextUtils.isEmpty(appSecret)) {
            Logger.warn("TrackingStart is canceled. APP SECRET is null.");
            canStartTrack = false;
        }
        if (!EnvironmentChecker.isSupportedOsVersion() || !EnvironmentChecker.isGooglePlayServicesAvailable(context)) {
            Logger.error("TrackingStart is canceled. Environment is not available.");
            canStartTrack = false;
        }

        if (!canStartTrack) {
            LifecycleTracker.setStarted(false);
            return;
        }

        // セッションが継続中か否かを確認し新規セッションを開始
        long baseTime;
        long sessionLatestDate = SessionStore.getSessionLatest(context);

        // 0 means no session time has been stored yet; in this class only trackFinish() stores one.
        if (sessionLatestDate == 0L) {
            // 最初のトラッキング
            Logger.verbose("This is first session");

            logSessionStart(context);
            Logger.verbose("Add start log");

            // First session: the session_start entry is already queued, and the send is made from
            // the callbacks of the advertising ID fetch. Both callbacks send, so the log goes out
            // whether or not an ID was obtained; on success the ID is saved before the send
            // starts.
            GoogleAdvertisingIdFetcher.fetch(context, appId, appSecret, new GoogleAdvertisingIdFetcherListener() {
                @Override
                public void onSuccess(final String googleAdvertisingId) {
                    IdentifierStore.saveGoogleAdvertisingId(context, googleAdvertisingId);
                    sendEventTracking(context, appId, appSecret);
                }

                @Override
                public void onError(final String message) {
                    Logger.warn(message);
                    sendEventTracking(context, appId, appSecret);
                }
            });
        } else if (SessionStore.isContinuing(sessionLatestDate, 5)) {
            // セッション継続中
            // ログがまだ送れていない場合は送る
            Logger.verbose("Session is continuing");
            // Only this branch calls onSessionContinued; the first-session and new-session
            // branches skip it.
            IdentifierStore.onSessionContinued(context);
            long trackIdSentTime = IdentifierStore.getTrackIdSentTime(context);

            // A continuing session adds no session entries, and a send is started only when a
            // track ID is stored and getTrackIdSentTime still returns 0.
            if (trackIdSentTime == 0 && IdentifierStore.getYmiTrackId(context) != null) {
                sendEventTracking(context, appId, appSecret);
            }
        } else {
            // 新規セッション
            Logger.verbose("This is new session.");

            // セッションが途切れた原因の時間を取得
            baseTime = sessionLatestDate;

            // 1.前回のセッションの終了ログを追加
            logSessionEnd(context, baseTime);

            // 2.セッション開始ログを追加
            logSessionStart(context);
            Logger.verbose("Add start log");

            // New session: the previous session's session_end entry was timestamped with the time
            // trackFinish stored, not with now, and was queued before the new session_start. For
            // example, a stored time of 1000 gives session_end at 1000 and session_start at the
            // current time; then one send is started.
            sendEventTracking(context, appId, appSecret);
        }

        // Clears the finished flag so the next trackFinish() call is not cancelled.
        LifecycleTracker.setFinished(false);
    }

    /**
     * Stores the current time as the session's latest time and stops periodic sending. Both flags
     * are changed only at the end, so any early return leaves trackStart still marked as started.
     */
    public static void trackFinish(Context context) throws MobileInsightException {
        Logger.info("[APPTRACKING FINISH]");

        // Unlike trackStart(), this guard takes no lock.
        if (LifecycleTracker.isFinished()) {
            Logger.warn("YJAppTrackingFinish is canceled. Already executed.");
            return;
        }
        if (context == null) {
            Logger.error("YJAppTrackingFinish is canceled. context is null.");
            return;
        }
        if (!EnvironmentChecker.isSupportedOsVersion() || !EnvironmentChecker.isGooglePlayServicesAvailable(context)) {
            Logger.warn("YJAppTrackingFinish is canceled.");
            return;
        }

        long now = TimeUtil.now();

        // trackStart() compares this time against the next launch to choose between first, continuing
        // and new session.
        SessionStore.setSessionLatest(context, now);
        // 定期ログ送信を停止する
        LogScheduler.getInstance().stop();

        // Lets trackStart() run again on the next launch.
        LifecycleTracker.setStarted(false);
        // Set last so that repeated trackFinish calls are ignored until a trackStart that passes
        // its checks clears it.
        LifecycleTracker.setFinished(true);
    }

    /**
     * Adds a session_start entry and stores the same timestamp as the session start; any exception
     * is caught and logged at debug level, so callers never see a failure here.
     */
    public static void logSessionStart(Context context) {
        try {
            Logger.info("[START] session");

            // sessionログを追加
            long nowTime = TimeUtil.now();
            EventLogStore.add(context, "session_start", "system", nowTime);

            SessionStore.setSessionStart(context, nowTime);

        } catch (final Exception e) {
            Logger.debug("YJAppTracking.addLogToArray error.", e);
        }
    }

    /**
     * Adds a session_end entry at the given time rather than now; a null time throws when it is
     * unboxed inside the try, and that exception is only logged.
     */
    public static void logSessionEnd(Context context, Long time) {
        try {
            Logger.info("[END] session");

            // sessionログを追加
            EventLogStore.add(context, "session_end", "system", time.longValue());

        } catch (final Exception e) {
            Logger.debug("YJAppTracking.addLogToArray error.", e);
        }
    }

    public static void trackReceive(final Context context, final Intent intent, final String appId, final String appSecret) {
        Logger.info("Received referrer");

        // The referrer is always stored. The event is added and sent only after trackStart() has run.
        ReferrerStore.save(context, intent);

        if (LifecycleTracker.isStarted()) {
            EventLogStore.add(context, "referrer", "system", TimeUtil.now());
            Logger.info("Sending referrer");
            sendEventTracking(context, appId, appSecret);
        }
    }

    public static void trackOpenUrl(final Context context, final Uri data, final String appId, final String appSecret) {
        Logger.info("Opened by deeplink");

        // Before trackStart() the deep link adds no event and nothing is sent.
        if (LifecycleTracker.isStarted()) {
            EventLogStore.add(context, "deeplink_open", "system", TimeUtil.now());
            Logger.info("Sending deeplink params");
            sendEventTracking(context, appId, appSecret);
        } else {
            Logger.info("still not initialized, do nothing");
        }

    }
    /**
     * Queues an update entry only when AppUpdateUtil reports a version change; nothing is sent
     * here.
     */
    public static void onInit(Context context) {
        Logger.info("setting send app update event");

        // 前回送信したバージョンと違っていれば保存する
        if (AppUpdateUtil.isUpdated(context, AppUpdateUtil.getAppVersion(context))) {
            EventLogStore.add(context, "update", "system", TimeUtil.now());
            Logger.info("add log update event");
        }
    }

    /**
     * Checks the arguments and the event name, then queues an entry only if DefaultEventValidator
     * accepts the event; a rejected event is dropped without a log message. Every exception,
     * including one from a null event, is caught and logged at info level.
     */
    public static synchronized void trackEvent(final Context context, final String appId, final String appSecret, final MIDefaultEvent event) {
        try {
            if (context == null) {
                Logger.error("Failed to add Event Log. Context is null.");
                return;
            }
            if (TextUtils.isEmpty(appId)) {
                Logger.warn("Failed to add Event Log. APP ID is null.");
                return;
            }
            if (TextUtils.isEmpty(appSecret)) {
                Logger.warn("Failed to add Event Log. APP SECRET is null.");
                return;
            }
            // EventNameのチェック
            String objName = event.getEventName();
            if (EventValidator.isNameInvalid(objName)) {
                Logger.warn("Failed to add Event Log. EventName is invalid");
                return;
            }
            // objのチェック
            if (DefaultEventValidator.isValid(event)) {
                // Custom events use the category "default", while the lifecycle methods in this
                // class use "system".
                EventLogStore.add(context, objName, "default", TimeUtil.now(), event);

                // 最大保存数を超えている場合はイベントログの送信
                if (EventLogStore.isOverLimit(context)) {
                    sendEventTracking(context, appId, appSecret);
                }

                // 履歴に追加
                RecentEventLog.addRecentEventLog(context, event.getEventId());

                Logger.debug("Add EventLog" + event.getEventName());
            }

        } catch (Exception e) {
            Logger.info("YJAppTracking.addLogToArray error.", e);
        }
    }

    /**
     * Each call builds a new SendEventTask. From Honeycomb on, it runs on the thread pool executor
     * so it does not wait on the serial default executor behind other AsyncTasks; on older
     * versions plain execute() is used.
     */
    public static void sendEventTracking(final Context context, final String appId, final String appSecret) {
        SendEventTask task = new SendEventTask(context, appId, appSecret);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            task.execute(new String[0]);
        }
    }

}
