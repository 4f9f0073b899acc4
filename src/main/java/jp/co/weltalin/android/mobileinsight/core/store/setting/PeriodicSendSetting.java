/*
 * Stores and reads a boolean periodic-send flag under its own key in the SDK preferences; it reads
 * false until save has stored a value.
 */
package jp.co.weltalin.android.mobileinsight.core.store.setting;

import android.content.Context;

import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;

/**
 * イベントログの定期送信フラグを保存します。
 */
public class PeriodicSendSetting {

    private static final String KEY = "periodic_send_flag";

    public static void save(Context context, boolean enabled) {
        IdentifierStore.getPreferences(context).edit().putBoolean(KEY, enabled).commit();
    }

    public static boolean isEnabled(Context context) {
        return IdentifierStore.getPreferences(context).getBoolean(KEY, false);
    }
}
