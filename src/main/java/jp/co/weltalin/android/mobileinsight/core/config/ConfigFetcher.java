/*
 * Fetches the configuration JSON with one GET to Constants.apiBaseUrl plus /config, passing the
 * app id, secret and a bundle id, each through StringEncoder. The bundle id is ReferrerStore's
 * package id when non-empty, else the app's package name. A 200 reply with a JSON object body is
 * returned parsed; another status, an empty body or text that isn't a JSON object gives null, and
 * an IOException, a timeout included, becomes MobileInsightException. The connection is
 * disconnected on every path.
 */
package jp.co.weltalin.android.mobileinsight.core.config;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.weltalin.android.mobileinsight.MobileInsightException;
import jp.co.weltalin.android.mobileinsight.core.referrer.ReferrerStore;
import jp.co.weltalin.android.mobileinsight.util.Constants;
import jp.co.weltalin.android.mobileinsight.util.Logger;
import jp.co.weltalin.android.mobileinsight.util.StringEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析サーバーから設定JSONを取得します。
 *
 * <pre>
 * GET {Constants.apiBaseUrl}/config?id=APP ID&amp;secret=APP SECRET&amp;bundleid=パッケージ名(または独自のPackageID)
 * </pre>
 */
public class ConfigFetcher {

    /**
     * Used for both the connect and the read timeout, each applied on its own.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * @return 設定JSON。サーバーが拒否した場合やJSONでない場合は null
     * @throws MobileInsightException サーバーに接続できない場合
     */
    public static JSONObject fetch(Context context, String appId, String appSecret) throws MobileInsightException {
        String bundleId = ReferrerStore.getPackageId();
        if (TextUtils.isEmpty(bundleId)) {
            bundleId = context.getPackageName();
        }
        // This query-less URL is what is logged and named in the exception message.
        String url = Constants.apiBaseUrl + "/config";
        Logger.verbose("Request configuration: " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url + "?id=" + StringEncoder.encode(appId)
                    + "&secret=" + StringEncoder.encode(appSecret)
                    + "&bundleid=" + StringEncoder.encode(bundleId)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode sends the request, so a connection failure surfaces here as an
            // IOException.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.warn("Configuration request failed. status: " + status);
                return null;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, which JSON text doesn't need between its tokens.
                    body.append(line);
                }
            } finally {
                reader.close();
            }
            if (body.length() == 0) {
                return null;
            }
            // Throws JSONException for malformed text or a top-level array, which the catch below
            // turns into null.
            return new JSONObject(body.toString());
        } catch (JSONException e) {
            Logger.warn("Configuration is not JSON.");
            return null;
        } catch (IOException e) {
            throw new MobileInsightException("Failed to connect to " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
