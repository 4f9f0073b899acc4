/*
 * Pretty-prints a JSONObject for logs with two-space indentation. It falls back to the compact
 * form when the indented one throws JSONException.
 */
package jp.co.weltalin.android.mobileinsight.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログ出力用にJSONを整形します。
 */
public class JsonFormatter {

    /**
     * インデントを付けた文字列を返します。整形できない場合はそのままの文字列を返します。
     *
     * @param json JSONObject
     * @return 整形したJSON文字列
     */
    public static String format(JSONObject json) {
        try {
            return json.toString(2);
        } catch (JSONException e) {
            return json.toString();
        }
    }
}
