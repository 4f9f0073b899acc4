/*
 * Posts every stored event log as one JSON request to the /event endpoint under
 * Constants.apiBaseUrl, and removes the logs from EventLogStore only after a 200 response.
 * RequestBuilder produces the body. The stored tracking ID and its sent time in IdentifierStore
 * decide whether an empty batch is still sent. A connection failure or a non-200 status is raised
 * as MobileInsightException, and the stored logs stay for a later attempt.
 */
package jp.co.weltalin.android.mobileinsight.core.log;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.weltalin.android.mobileinsight.MobileInsightException;
import jp.co.weltalin.android.mobileinsight.core.config.Config;
import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;
import jp.co.weltalin.android.mobileinsight.util.Constants;
import jp.co.weltalin.android.mobileinsight.util.JsonFormatter;
import jp.co.weltalin.android.mobileinsight.util.Logger;
import jp.co.weltalin.android.mobileinsight.util.TimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 保存されているイベントログを解析サーバーに送信します。
 *
 * <pre>
 * POST {Constants.apiBaseUrl}/event
 * Content-Type: application/json
 * (RequestBuilder が生成したJSON)
 * </pre>
 */
public class EventLogSender {

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * 保存されているイベントログを1つのリクエストで送信し、送信できたログを削除します。
     * ログが無くても、未送信のトラッキングIDがあれば空のログで送信します。
     *
     * @param context   Context
     * @param appId     APP ID
     * @param appSecret APP SECRET
     * @param config    設定(null可)
     * @throws MobileInsightException 送信に失敗した場合。ログは残ります。
     */
    public static synchronized void send(Context context, String appId, String appSecret, Config config) throws MobileInsightException {
        // send is synchronized on the class, so a periodic LogTask and another caller cannot both
        // load and post the same batch at once.
        JSONArray eventLogs = EventLogStore.loadEventLogs(context);
        // An empty batch is skipped unless a tracking ID exists with a sent time of 0. For
        // example, no logs, an ID stored and sent time 0 still sends a request with an empty log
        // array.
        if (eventLogs.length() == 0
                && (TextUtils.isEmpty(IdentifierStore.getYmiTrackId(context)) || IdentifierStore.getTrackIdSentTime(context) != 0)) {
            Logger.verbose("No EventLog to send.");
            return;
        }
        JSONObject request = RequestBuilder.buildRequest(context, appId, appSecret, eventLogs.toString());
        Logger.verbose("Send EventLog: " + JsonFormatter.format(request));

        String url = Constants.apiBaseUrl + "/event";
        int status;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 10 seconds. A timeout surfaces as IOException
            // and so as MobileInsightException.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            status = connection.getResponseCode();
        } catch (IOException e) {
            throw new MobileInsightException("Failed to connect to " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Only 200 counts as success. Any other status, including other 2xx codes, throws before
        // the logs are removed.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new MobileInsightException("Failed to send EventLog. status: " + status);
        }

        EventLogStore.removeLogs(context, eventLogs);
        // Recording the sent time makes later empty batches return early until saveYmiTrackId
        // stores a new ID and resets it to 0.
        if (!TextUtils.isEmpty(IdentifierStore.getYmiTrackId(context))) {
            IdentifierStore.saveTrackIdSentTime(context, TimeUtil.now());
        }
        Logger.info("Sent " + eventLogs.length() + " EventLog(s)");
    }
}
