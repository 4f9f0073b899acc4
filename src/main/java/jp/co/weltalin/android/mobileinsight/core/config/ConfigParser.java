/*
 * Copies each known key of the configuration object into a new Config, leaving the field's initial
 * value where a key is absent and ignoring unknown keys; the object's text is kept as the config's
 * json. has() only checks presence, so a present value of an unusable type makes the getter throw
 * and no Config is returned.
 */
package jp.co.weltalin.android.mobileinsight.core.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 設定JSONから {@link Config} を生成します。
 *
 * <pre>
 * {
 *   "url": "http://...",
 *   "open_flag": true,
 *   "skip_count": 0,
 *   "state": 0,
 *   "max_event_log_count": 5,
 *   "count_threshold": 20,
 *   "periodic_send_flag": false,
 *   "interval_seconds": 60,
 *   "log_expire": 0,
 *   "token_expire": 0
 * }
 * </pre>
 * 無いキーは既定値になります。
 */
public class ConfigParser {

    /**
     * @param json 設定JSON
     * @return Config
     * @throws JSONException 値の型が違う場合
     */
    public static Config parse(JSONObject json) throws JSONException {
        Config config = new Config();
        config.json = json.toString();
        if (json.has("url")) {
            config.url = json.getString("url");
        }
        if (json.has("open_flag")) {
            // getBoolean takes a boolean or the text true or false in any letter case.
            config.openFlag = json.getBoolean("open_flag");
        }
        if (json.has("skip_count")) {
            // getInt coerces numbers and numeric strings by truncating, so 2.7 and the string 2.7
            // both give 2.
            config.skipCount = json.getInt("skip_count");
        }
        if (json.has("state")) {
            config.state = json.getInt("state");
        }
        if (json.has("max_event_log_count")) {
            config.maxEventLogCount = json.getInt("max_event_log_count");
        }
        if (json.has("count_threshold")) {
            config.countThreshold = json.getInt("count_threshold");
        }
        if (json.has("periodic_send_flag")) {
            config.periodicSendFlag = json.getBoolean("periodic_send_flag");
        }
        if (json.has("interval_seconds")) {
            config.intervalSeconds = json.getInt("interval_seconds");
        }
        if (json.has("log_expire")) {
            config.logExpire = json.getInt("log_expire");
        }
        if (json.has("token_expire")) {
            config.tokenExpire = json.getInt("token_expire");
        }
        return config;
    }
}
