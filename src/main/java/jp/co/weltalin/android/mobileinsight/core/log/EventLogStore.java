/*
 * Keeps the event log queue as one JSON array string in IdentifierStore, and every operation loads
 * the whole array, changes it in memory and writes it back. add drops the oldest entry once 150
 * are stored, takes the next persisted id from nextLogId, and has SessionLogBuilder or
 * DefaultEventLogBuilder build the entry according to category. removeLogs keeps only the entries
 * whose id matches no requested id. The public mutators and loaders are static synchronized, so
 * they share the class lock and one load-modify-save cycle cannot interleave with another.
 */
package jp.co.weltalin.android.mobileinsight.core.log;

import android.content.Context;
import android.text.TextUtils;

import jp.co.weltalin.android.mobileinsight.core.store.ConfigStore;
import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIDefaultEvent;
import jp.co.weltalin.android.mobileinsight.util.JsonFormatter;
import jp.co.weltalin.android.mobileinsight.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogStore {

    /**
     * イベントログを追加します。
     *
     * @param context   Context
     * @param eventName Session Start/End ならば session_start/end
     */
    public static void add(Context context, String eventName, String category, long epochTime) {
        // Passes null event data; only the "default" category's builder receives event data at
        // all.
        add(context, eventName, category, epochTime, null);
    }

    /**
     * Custom event
     *
     * @param context   Context
     * @param eventName イベント名
     * @param category  system もしくは default
     * @param epochTime 時刻
     * @param eventData デフォルトイベント
     */
    public static synchronized void add(Context context, String eventName, String category, long epochTime, MIDefaultEvent eventData) {
        // 保存済みログを読み出し
        JSONArray savedLogArray = loadEventLogs(context);

        // 保存済みログ配列に限界数を超えないように一番古いログを削除
        if (isFull(savedLogArray)) {
            // 上限に達した場合の処理
            savedLogArray = removeAt(savedLogArray, 0);
            // removeAt has just dropped index 0, the earliest appended entry, so a stored array of
            // 150 shrinks to 149 and the append below brings it back to 150.
            Logger.info("It removed the oldest log because savedLogArray was full.");
        }
        // 保存済みログ配列に、新しいイベントログを付加
        savedLogArray = appendEventLog(context, savedLogArray, eventName, category, epochTime, eventData);
        // 保存済みログ配列を保存
        saveLogs(context, savedLogArray);
    }

    /**
     * イベントログを削除します。
     *
     * <ul>
     * <li>同じ id である EventLog を削除する</li>
     * <li>id を読み取れない EventLog も削除する</li>
     * </ul>
     *
     * @param context               Context
     * @param requestLogs_eventOnly 削除するイベントログ
     */
    public static synchronized void removeLogs(Context context, final JSONArray requestLogs_eventOnly) {
        // A null or empty request returns before storage is read, so nothing is rewritten.
        if (requestLogs_eventOnly == null || requestLogs_eventOnly.length() == 0) {
            return;
        }

        // 削除するログ配列に含まれないログを退避する新しい配列を作成
        // 保存済みログ配列を読み込む
        // 保存済みログ配列のイベントログを、削除イベントログと id を
        // 基準に比較し、削除ログに含まれない場合は退避用配列に保存する

        JSONArray saveLogs = new JSONArray();
        // Example: stored ids 1, 2, 3 and a request holding id 2 leave 1 and 3 in saveLogs, which
        // then replaces the stored array.
        JSONArray savedLogs = loadEventLogs(context);
        for (int i = 0; i < savedLogs.length(); i++) {
            JSONObject savedLog;
            long savedLogId;
            // A saved entry that is not an object or has no readable long id is skipped here, so
            // it is not carried into the new array and disappears from storage.
            try {
                savedLog = (JSONObject) savedLogs.get(i);
                savedLogId = savedLog.getLong("id");
            } catch (JSONException e) {
                Logger.error("Failed to parse JSON");
                continue;
            }

            boolean remove = false;
            for (int j = 0; j < requestLogs_eventOnly.length(); j++) {
                // Request entries are scanned in order for each saved log, and the first one whose
                // id can't be read marks the current saved log for removal; a request whose first
                // entry has no id therefore removes every saved log.
                try {
                    JSONObject requestLog = requestLogs_eventOnly.getJSONObject(j);
                    long removeLogId = requestLog.getLong("id");
                    if (savedLogId == removeLogId) {
                        remove = true;
                        break;
                    }
                } catch (JSONException e) {
                    Logger.error("Failed to parse JSON. JSON to be deleted.");
                    remove = true;
                    break;
                }
            }
            if (!remove) {
                saveLogs.put(savedLog);
            }
        }

        if (saveLogs.length() > 0) {
            saveLogs(context, saveLogs);
        } else {
            // The empty string stands for no logs, and loadEventLogs reads it back as an empty
            // array.
            IdentifierStore.saveEventLogJson(context, "");
        }
    }

    /**
     * イベントログが上限に達しているかを返します
     *
     * @param logsToBeSaved イベントログ配列
     * @return 上限に達していた場合 true
     */
    public static boolean isFull(JSONArray logsToBeSaved) {
        // Fixed cap of 150 entries, separate from the configurable send threshold in
        // isOverLimit.
        if (logsToBeSaved.length() >= 150) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the fixed 150 in isFull, this compares against the threshold read from ConfigStore on
     * each call; with a threshold of 10, ten stored logs already count as over the limit.
     */
    public static boolean isOverLimit(Context context) {
        JSONArray logsArray = loadEventLogs(context);
        int count_for_saved_log_threshold = ConfigStore.CountThresholdStore.getCountThreshold(context);
        return (logsArray.length() >= count_for_saved_log_threshold);
    }

    /**
     * イベントログ配列を取得します。
     *
     * @param context Context
     * @return イベントログ配列
     */
    public static synchronized JSONArray loadEventLogs(Context context) {
        String jsonString = loadRawLogs(context);
        JSONArray eventLogsArray;
        if (TextUtils.isEmpty(jsonString)) {
            eventLogsArray = new JSONArray();
        } else {
            // A stored string that fails to parse yields an empty array after logging, so the next
            // add saves an array holding only the new log and the unparsable string is
            // overwritten.
            try {
                eventLogsArray = new JSONArray(jsonString);
            } catch (JSONException e) {
                Logger.error("Failed to parse JSON");
                eventLogsArray = new JSONArray();
            }
        }
        return eventLogsArray;
    }

    /**
     * 保存されているログの JSONArray の toString() を返します。
     *
     * @param context Context
     * @return 保存されているログの文字列
     */
    public static synchronized String loadRawLogs(Context context) {
        return IdentifierStore.getEventLogJson(context);
    }

    // -----------------------------------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------------------------------

    private static JSONArray removeAt(JSONArray array, int index) {
        // Builds a new array without the given index; entries that are not JSON objects are logged
        // and left out too, so the result can be more than one shorter than the input.
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i == index) {
                continue;
            }
            try {
                JSONObject object = array.getJSONObject(i);
                newArray.put(object);
            } catch (JSONException e) {
                Logger.error("Failed to parse JSON");
            }
        }
        return newArray;
    }

    /**
     * Appends to oldLogs in place and returns the same array. category must be non-null since
     * equals is called on it. The id is drawn before the category check, so a category other than
     * "system" or "default", or a builder returning null, still advances the stored id counter
     * without adding a log.
     */
    private static JSONArray appendEventLog(Context context, JSONArray oldLogs, String eventName, String category, long epochTime, MIDefaultEvent eventData) {
        // EventLog をビルドして、JSONObject にセット
        long nextLogId = nextLogId(context);
        JSONObject eventLog = null;
        if (category.equals("system")) {
            eventLog = SessionLogBuilder.buildSessionLog(context, nextLogId, epochTime, category, eventName);
        } else if (category.equals("default")) {
            eventLog = DefaultEventLogBuilder.buildDefaultEventLog(context, nextLogId, epochTime, category, eventName, eventData);
        }
        if (eventLog != null) {
            Logger.info("Add EventLog: " + JsonFormatter.format(eventLog));
            oldLogs.put(eventLog);
        }
        return oldLogs;
    }

    private static JSONArray saveLogs(Context context, JSONArray logsArray) {
        // The whole array is written as one string, replacing the previous stored value.
        String logsArrayString = logsArray.toString();
        IdentifierStore.saveEventLogJson(context, logsArrayString);
        Logger.debug(buildSavedMessage(logsArrayString, logsArray.length()));
        return logsArray;
    }

    private static String buildSavedMessage(String logsArrayString, int logCount) {
        StringBuilder builder = new StringBuilder();
        builder.append("Saved ");
        builder.append(logCount);
        builder.append(" EventLog");
        // Adds the plural s only above one, giving "Saved 1 EventLog" but "Saved 2 EventLogs".
        if (logCount > 1) {
            builder.append("s");
        }
        builder.append(": ");
        builder.append(logsArrayString);
        return builder.toString();
    }

    /**
     * Generate unique event log id. ex) 1, 2, 3, ...
     *
     * An event log id synchronize with id in JSON. See below.
     *
     * <pre>
     * {
     *   "id": 1,
     *   "time": 1234567890
     * }
     * </pre>
     *
     * @return 新しいイベントログID
     */
    private static long nextLogId(Context context) {
        // Reads the last issued id, adds one and saves it before returning, so ids keep rising
        // from call to call as long as IdentifierStore keeps the value; its only caller path runs
        // inside the synchronized add, which keeps the read and the save from interleaving.
        long nextId = IdentifierStore.getLogId(context) + 1;
        IdentifierStore.saveLogId(context, nextId);
        return nextId;
    }
}
