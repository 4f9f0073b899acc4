/*
 * Gives access to one private SharedPreferences file that the other SDK stores also open through
 * getPreferences, and wraps single keys for identifiers, the serialized event log, log IDs,
 * opt-out and counters. Every write uses commit, which writes to disk synchronously on the calling
 * thread; its success result is ignored here. String getters return null, and numeric or boolean
 * getters return their defaults, when a key was never written. All stores share this one file, so
 * a new key must not collide with any key declared here or in the other stores.
 */
package jp.co.weltalin.android.mobileinsight.core.store;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.weltalin.android.mobileinsight.util.Logger;

/**
 * SDKの識別子と保存データを1つのSharedPreferencesに保存します。
 */
public class IdentifierStore {

    /**
     * Changing this name points the SDK at a different file, and values saved under the old name
     * would no longer be read.
     */
    private static final String PREFERENCES_NAME = "jp.co.weltalin.android.mobileinsight";

    private static final String KEY_TEMPORARY_UUID = "temporary_uuid";
    private static final String KEY_EVENT_LOG = "event_log";
    private static final String KEY_LOG_ID = "log_id";
    private static final String KEY_RECENT_LOG = "recent_event_log";
    private static final String KEY_BCOOKIE = "bcookie";
    private static final String KEY_UCOOKIE = "ucookie";
    private static final String KEY_FP = "fp";
    private static final String KEY_YMI_TRACK_ID = "ymi_trackid";
    private static final String KEY_TRACK_ID_SENT_TIME = "ymi_trackid_sent_time";
    private static final String KEY_GOOGLE_ADVERTISING_ID = "google_advertising_id";
    private static final String KEY_OPT_OUT = "idfa_optout";
    private static final String KEY_OB_COUNT = "ob_count";

    /**
     * SDKのSharedPreferencesを返します。
     */
    public static SharedPreferences getPreferences(Context context) {
        // The platform returns the same SharedPreferences instance for the same name within a
        // process, so repeated calls share one cache.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存ファイルを開きます。
     */
    public static void initialize(Context context) {
        // Reading all entries waits for the platform to finish loading the file, and the logged
        // count shows how many keys are stored.
        Logger.verbose("IdentifierStore: " + getPreferences(context).getAll().size() + " values stored");
    }

    public static String getTemporaryUuid(Context context) {
        return getString(context, KEY_TEMPORARY_UUID);
    }

    public static void setTemporaryUuid(Context context, String uuid) {
        putString(context, KEY_TEMPORARY_UUID, uuid);
    }

    public static String getEventLogJson(Context context) {
        return getString(context, KEY_EVENT_LOG);
    }

    public static void saveEventLogJson(Context context, String json) {
        putString(context, KEY_EVENT_LOG, json);
    }

    public static long getLogId(Context context) {
        return getPreferences(context).getLong(KEY_LOG_ID, 0L);
    }

    public static void saveLogId(Context context, long id) {
        getPreferences(context).edit().putLong(KEY_LOG_ID, id).commit();
    }

    public static String getRecentLogJson(Context context) {
        return getString(context, KEY_RECENT_LOG);
    }

    public static void saveRecentLogJson(Context context, String json) {
        putString(context, KEY_RECENT_LOG, json);
    }

    public static String getBcookie(Context context) {
        return getString(context, KEY_BCOOKIE);
    }

    public static String getUcookie(Context context) {
        return getString(context, KEY_UCOOKIE);
    }

    public static String getFp(Context context) {
        return getString(context, KEY_FP);
    }

    /**
     * ディープリンクで受け取ったトラッキングIDを返します。
     *
     * @return トラッキングID。未保存の場合は null
     */
    public static String getYmiTrackId(Context context) {
        return getString(context, KEY_YMI_TRACK_ID);
    }

    /**
     * トラッキングIDを保存します。新しいIDはまだ送信されていないため、送信時刻を 0 に戻します。
     */
    public static void saveYmiTrackId(Context context, String trackId) {
        // Both values go in one edit so they commit together. The sent time of 0 is what lets
        // EventLogSender send even when no logs are stored.
        getPreferences(context).edit().putString(KEY_YMI_TRACK_ID, trackId)
                .putLong(KEY_TRACK_ID_SENT_TIME, 0L).commit();
        Logger.info("Saved ymi_trackid: " + trackId);
    }

    /**
     * トラッキングIDを送信した時刻を返します。
     *
     * @return エポックからの秒数。まだ送信していない場合は 0
     */
    public static long getTrackIdSentTime(Context context) {
        return getPreferences(context).getLong(KEY_TRACK_ID_SENT_TIME, 0L);
    }

    public static void saveTrackIdSentTime(Context context, long time) {
        getPreferences(context).edit().putLong(KEY_TRACK_ID_SENT_TIME, time).commit();
    }

    /**
     * セッションが継続したときに呼ばれます。保存データは変わりません。
     */
    public static void onSessionContinued(Context context) {
        Logger.verbose("Session continued. ymi_trackid: " + getYmiTrackId(context));
    }

    public static String getGoogleAdvertisingId(Context context) {
        return getString(context, KEY_GOOGLE_ADVERTISING_ID);
    }

    public static void saveGoogleAdvertisingId(Context context, String advertisingId) {
        putString(context, KEY_GOOGLE_ADVERTISING_ID, advertisingId);
    }

    public static boolean isOptOut(Context context) {
        return getPreferences(context).getBoolean(KEY_OPT_OUT, false);
    }

    public static void saveOptOut(Context context, boolean optOut) {
        getPreferences(context).edit().putBoolean(KEY_OPT_OUT, optOut).commit();
    }

    /**
     * ブラウザを開いた回数を返します。
     */
    public static int getObCount(Context context) {
        return getPreferences(context).getInt(KEY_OB_COUNT, 0);
    }

    public static void saveObCount(Context context, int count) {
        getPreferences(context).edit().putInt(KEY_OB_COUNT, count).commit();
    }

    private static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    /**
     * Storing null removes the key, so a later getString returns null again.
     */
    private static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }
}
