/*
 * Fetches the configuration JSON, parses it into a Config, stores it and applies its limits to
 * local settings, then returns the Config. It returns null when the INTERNET permission is
 * missing, the fetch returns null or parsing throws JSONException, and in those cases no setting
 * is changed.
 */
package jp.co.weltalin.android.mobileinsight.tracking;

import android.content.Context;

import jp.co.weltalin.android.mobileinsight.MobileInsightException;
import jp.co.weltalin.android.mobileinsight.core.config.Config;
import jp.co.weltalin.android.mobileinsight.core.config.ConfigFetcher;
import jp.co.weltalin.android.mobileinsight.core.config.ConfigParser;
import jp.co.weltalin.android.mobileinsight.core.store.ConfigStore;
import jp.co.weltalin.android.mobileinsight.core.log.RecentEventLog;
import jp.co.weltalin.android.mobileinsight.core.store.setting.LogExpireSetting;
import jp.co.weltalin.android.mobileinsight.core.store.setting.PeriodicSendSetting;
import jp.co.weltalin.android.mobileinsight.core.store.setting.TokenExpireSetting;
import jp.co.weltalin.android.mobileinsight.util.JsonFormatter;
import jp.co.weltalin.android.mobileinsight.util.Logger;
import jp.co.weltalin.android.mobileinsight.util.PermissionChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader {
    public static Config load(Context context, String appId, String appSecret) throws MobileInsightException {
        Logger.info("Loading config");
        Config config = null;

        if (!PermissionChecker.hasInternetPermission(context)) {
            Logger.error("Failed to load configuration. INTERNET Permission denied.");
            return config;
        }

        // 設定JSONの取得
        JSONObject configJson = ConfigFetcher.fetch(context, appId, appSecret);
        if (configJson == null) {
            Logger.warn("Failed to get configuration JSON");
            return config;
        }
        Logger.verbose("Configuration JSON: " + JsonFormatter.format(configJson));

        // JSONオブジェクトの生成
        try {
            config = ConfigParser.parse(configJson);
        } catch (JSONException e) {
            Logger.info("Failed to parse configuration JSON.", e);
            return config;
        }

        // 設定JSONの保存
        if (ConfigStore.isUpdated(context, config)) {
            ConfigStore.save(context, config);
        }

        if (ConfigStore.isStateUpdated(context, config)) {
            ConfigStore.saveState(context, config);
        }

        // イベントログの保存数を更新
        RecentEventLog.setRecentLogMax(config.getMaxEventLogCount());

        // 定期送信フラグを更新
        PeriodicSendSetting.save(context, config.getPeriodicSendFlag());

        // ログの永続時間を更新
        int logExpire = config.getLogExpire();
        // A value of 0 or less keeps the expiry already stored; for example, a logExpire of 0
        // writes nothing, while 30 replaces the stored value.
        if (logExpire > 0) {
            LogExpireSetting.save(context, logExpire);
        }

        // 受信トークンの削除期限を更新
        int tokenExpire = config.getTokenExpire();
        // Same rule as the log expiry: only positive token expiry values are saved.
        if (tokenExpire > 0) {
            TokenExpireSetting.save(context, tokenExpire);
        }

        return config;
    }
}
