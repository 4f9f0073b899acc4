/*
 * Returns epoch seconds, truncated: a reading of 12999 ms gives 12.
 */
package jp.co.weltalin.android.mobileinsight.util;

/**
 * 時刻を扱います。
 */
public class TimeUtil {

    /**
     * 現在時刻を返します。
     *
     * @return エポックからの秒数
     */
    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
