/*
 * URL-encodes text as UTF-8 form data: "a b&c" becomes "a+b%26c". On an encoding failure the raw
 * value is logged and returned unchanged.
 */
package jp.co.weltalin.android.mobileinsight.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 文字列をURLエンコードします。
 */
public class StringEncoder {

    /**
     * UTF-8でURLエンコードした文字列を返します。
     *
     * @param value 文字列
     * @return エンコードした文字列
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error("Failed to encode: " + value, e);
            return value;
        }
    }
}
