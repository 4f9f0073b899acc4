/*
 * Holds the parsed server settings; ConfigParser, in this package, writes the package-private
 * fields directly and other code reads them through the getters. Each field starts at a default,
 * so keys missing from the server's JSON keep these values: browser opening off with no skips,
 * five recent event logs, a send threshold of 20, periodic sending off with a 60-second interval,
 * and expiries of 0.
 */
package jp.co.weltalin.android.mobileinsight.core.config;

/**
 * サーバーから取得した設定です。{@link ConfigParser} が生成します。
 */
public class Config {

    public static final int DEFAULT_MAX_EVENT_LOG_COUNT = 5;
    public static final int DEFAULT_COUNT_THRESHOLD = 20;
    public static final int DEFAULT_INTERVAL_SECONDS = 60;

    /** 元のJSON文字列 */
    String json = "{}";
    /** ブラウザで開くURL */
    String url = "";
    /** ブラウザを開くか */
    boolean openFlag = false;
    /** ブラウザを開く前に見送る回数 */
    int skipCount = 0;
    /** 設定の状態 */
    int state = 0;
    /** recent_event_log の最大数 */
    int maxEventLogCount = DEFAULT_MAX_EVENT_LOG_COUNT;
    /** イベントログを送信する保存数のしきい値 */
    int countThreshold = DEFAULT_COUNT_THRESHOLD;
    /** 定期送信するか */
    boolean periodicSendFlag = false;
    /** 定期送信の間隔(秒) */
    int intervalSeconds = DEFAULT_INTERVAL_SECONDS;
    /** ログの永続時間 */
    int logExpire = 0;
    /** 受信トークンの削除期限 */
    int tokenExpire = 0;

    public String getJson() {
        return json;
    }

    public String getUrl() {
        return url;
    }

    public boolean getOpenFlag() {
        return openFlag;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public int getState() {
        return state;
    }

    public int getMaxEventLogCount() {
        return maxEventLogCount;
    }

    public int getCountThreshold() {
        return countThreshold;
    }

    public boolean getPeriodicSendFlag() {
        return periodicSendFlag;
    }

    public int getIntervalSeconds() {
        return intervalSeconds;
    }

    public int getLogExpire() {
        return logExpire;
    }

    public int getTokenExpire() {
        return tokenExpire;
    }
}
