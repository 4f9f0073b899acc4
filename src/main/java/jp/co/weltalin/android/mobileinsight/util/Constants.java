package jp.co.weltalin.android.mobileinsight.util;

/**
 * SDK内で共通に使用する定数です。
 */
public class Constants {

    /**
     * 未設定を表す値です。同一性(==)で比較されます。
     */
    public static final String UNSET = null;

    /**
     * 通貨名の既定値です。
     */
    public static final String DEFAULT_CURRENCY_NAME = "JPY";

    /**
     * 解析サーバーのベースURLです。設定の取得は {@code /config}、イベントログの送信は {@code /event} に行います。
     */
    public static String apiBaseUrl = "http://analytics.example";
}
