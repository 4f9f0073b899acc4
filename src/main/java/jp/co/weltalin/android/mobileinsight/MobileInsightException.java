/*
 * Checked exception with a message and an optional cause; ConfigFetcher throws it when the
 * configuration server can't be reached.
 */
package jp.co.weltalin.android.mobileinsight;

/**
 * MobileInsightの処理に失敗した場合に投げられる例外です。
 */
public class MobileInsightException extends Exception {

    public MobileInsightException(String message) {
        super(message);
    }

    public MobileInsightException(String message, Throwable cause) {
        super(message, cause);
    }
}
