/*
 * Writes the log expiry value as an int under its own key in the SDK preferences, committing
 * synchronously.
 */
package jp.co.weltalin.android.mobileinsight.core.store.setting;

import android.content.Context;

import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;

/**
 * ログの永続時間を保存します。
 */
public class LogExpireSetting {

    private static final String KEY = "log_expire";

    public static void save(Context context, int logExpire) {
        IdentifierStore.getPreferences(context).edit().putInt(KEY, logExpire).commit();
    }
}
