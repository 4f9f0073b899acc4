/*
 * Persists session timing and a first-log flag as keys in the SDK preferences from
 * IdentifierStore, so they survive process restarts. The start and latest getters return 0 while
 * nothing is stored, and isFirst reads true until setFirst stores false. isContinuing reads no
 * storage; it compares a given latest time, in the same seconds as TimeUtil.now, with a window of
 * minutes.
 */
package jp.co.weltalin.android.mobileinsight.core.event;

import android.content.Context;

import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;
import jp.co.weltalin.android.mobileinsight.util.TimeUtil;

/**
 * セッションの時刻と初回フラグを保存します。
 */
public class SessionStore {

    private static final String KEY_SESSION_START = "session_start";
    private static final String KEY_SESSION_LATEST = "session_latest";
    private static final String KEY_FIRST = "first";

    /**
     * セッションの開始時刻を返します。
     *
     * @return エポックからの秒数。未保存の場合は 0
     */
    public static long getSessionStart(Context context) {
        return IdentifierStore.getPreferences(context).getLong(KEY_SESSION_START, 0L);
    }

    public static void setSessionStart(Context context, long time) {
        IdentifierStore.getPreferences(context).edit().putLong(KEY_SESSION_START, time).commit();
    }

    /**
     * 前回のセッションの終了時刻を返します。
     *
     * @return エポックからの秒数。まだ終了していない場合は 0
     */
    public static long getSessionLatest(Context context) {
        return IdentifierStore.getPreferences(context).getLong(KEY_SESSION_LATEST, 0L);
    }

    public static void setSessionLatest(Context context, long time) {
        IdentifierStore.getPreferences(context).edit().putLong(KEY_SESSION_LATEST, time).commit();
    }

    /**
     * 初回のログかを返します。
     */
    public static boolean isFirst(Context context) {
        return IdentifierStore.getPreferences(context).getBoolean(KEY_FIRST, true);
    }

    public static void setFirst(Context context, boolean first) {
        IdentifierStore.getPreferences(context).edit().putBoolean(KEY_FIRST, first).commit();
    }

    /**
     * セッションが継続中かを返します。
     *
     * @param latest  前回のセッションの終了時刻(秒)
     * @param minutes 継続とみなす分数
     * @return 終了から minutes 分以内の場合 true
     */
    public static boolean isContinuing(long latest, int minutes) {
        // Multiplying by 60L keeps the product in long arithmetic. Example: latest 1000 and
        // minutes 30 give true while now is at most 2800; a latest of 0 acts like an end at the
        // epoch, so it counts as continuing only for a huge window.
        return TimeUtil.now() - latest <= minutes * 60L;
    }
}
