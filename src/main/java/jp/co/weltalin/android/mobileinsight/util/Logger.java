/*
 * Thin wrapper over android.util.Log that writes every message under the tag "MobileInsight" and
 * drops it unless logging has been switched on. Messages are discarded, not buffered, so anything
 * logged before setEnabled(true) is lost.
 */
package jp.co.weltalin.android.mobileinsight.util;

import android.util.Log;

/**
 * SDKのログを出力します。<br>
 * {@link #setEnabled(boolean)} で true が設定されるまでは何も出力しません。
 */
public class Logger {

    private static final String TAG = "MobileInsight";

    /**
     * Declared volatile so that a change made on one thread is seen by logging calls on other
     * threads.
     */
    private static volatile boolean sEnabled = false;

    /**
     * ログ出力の有無を設定します。
     *
     * @param enabled true: 出力する、false: 出力しない
     */
    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void verbose(String message) {
        if (sEnabled) {
            Log.v(TAG, message);
        }
    }

    public static void debug(String message) {
        if (sEnabled) {
            Log.d(TAG, message);
        }
    }

    public static void debug(String message, Throwable e) {
        if (sEnabled) {
            Log.d(TAG, message, e);
        }
    }

    /**
     * エラーをデバッグレベルで出力します。
     */
    public static void debugError(String message, Throwable e) {
        if (sEnabled) {
            // Logged at debug level despite the prefix, so these errors sit among ordinary debug
            // output.
            Log.d(TAG, "[ERROR] " + message, e);
        }
    }

    public static void info(String message) {
        if (sEnabled) {
            Log.i(TAG, message);
        }
    }

    public static void info(String message, Throwable e) {
        if (sEnabled) {
            Log.i(TAG, message, e);
        }
    }

    /**
     * SDKのバージョンなど、利用者に知らせる情報を出力します。
     */
    public static void notice(String message) {
        if (sEnabled) {
            // Logged at info level with a "[NOTICE] " prefix, so these lines can be told apart
            // from ordinary info output.
            Log.i(TAG, "[NOTICE] " + message);
        }
    }

    public static void warn(String message) {
        if (sEnabled) {
            Log.w(TAG, message);
        }
    }

    public static void error(String message) {
        if (sEnabled) {
            Log.e(TAG, message);
        }
    }

    public static void error(String message, Throwable e) {
        if (sEnabled) {
            Log.e(TAG, message, e);
        }
    }
}
