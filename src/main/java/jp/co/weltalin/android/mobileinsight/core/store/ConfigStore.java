/*
 * Keeps the server configuration as its raw JSON string, plus a separate integer state, in the SDK
 * preferences. isUpdated and isStateUpdated compare an incoming Config with what is stored, so
 * callers can save only on change. The nested stores re-read and reparse the saved JSON on every
 * call. They fall back to Config defaults when it is missing or cannot be parsed.
 */
package jp.co.weltalin.android.mobileinsight.core.store;

import android.content.Context;
import android.text.TextUtils;

import jp.co.weltalin.android.mobileinsight.core.config.Config;
import jp.co.weltalin.android.mobileinsight.core.config.ConfigParser;
import jp.co.weltalin.android.mobileinsight.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーから取得した設定を保存します。
 */
public class ConfigStore {

    private static final String KEY_CONFIG = "config";
    private static final String KEY_CONFIG_STATE = "config_state";

    /**
     * 保存されている設定と違うかを返します。
     */
    public static boolean isUpdated(Context context, Config config) {
        // The comparison is exact text, so the same settings with other key order or spacing count
        // as updated. With nothing saved, equals sees null and returns false, so the result is
        // true.
        return !config.getJson().equals(IdentifierStore.getPreferences(context).getString(KEY_CONFIG, null));
    }

    /**
     * 設定を保存します。
     */
    public static void save(Context context, Config config) {
        IdentifierStore.getPreferences(context).edit().putString(KEY_CONFIG, config.getJson()).commit();
        Logger.debug("Saved configuration");
    }

    /**
     * 保存されている設定の状態と違うかを返します。
     */
    public static boolean isStateUpdated(Context context, Config config) {
        // A missing stored state reads as 0, so a config whose state is 0 is not seen as changed
        // before anything is saved.
        return config.getState() != IdentifierStore.getPreferences(context).getInt(KEY_CONFIG_STATE, 0);
    }

    /**
     * 設定の状態を保存します。
     */
    public static void saveState(Context context, Config config) {
        IdentifierStore.getPreferences(context).edit().putInt(KEY_CONFIG_STATE, config.getState()).commit();
        Logger.debug("Saved configuration state: " + config.getState());
    }

    /**
     * 保存されている設定を返します。
     *
     * @return 設定。保存されていない場合は null
     */
    private static Config load(Context context) {
        String json = IdentifierStore.getPreferences(context).getString(KEY_CONFIG, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return ConfigParser.parse(new JSONObject(json));
        } catch (JSONException e) {
            Logger.error("Failed to parse saved configuration");
            return null;
        }
    }

    /**
     * イベントログを送信する保存数のしきい値です。
     */
    public static class CountThresholdStore {

        public static int getCountThreshold(Context context) {
            Config config = load(context);
            return (config == null) ? Config.DEFAULT_COUNT_THRESHOLD : config.getCountThreshold();
        }
    }

    /**
     * 定期送信の間隔です。
     */
    public static class ThresholdStore {

        public static int getIntervalSeconds(Context context) {
            Config config = load(context);
            return (config == null) ? Config.DEFAULT_INTERVAL_SECONDS : config.getIntervalSeconds();
        }
    }
}
