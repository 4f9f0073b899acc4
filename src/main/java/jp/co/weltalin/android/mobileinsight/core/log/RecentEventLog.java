/*
 * Keeps a short list of event log ids as a JSON int array string in IdentifierStore, bounded by
 * the static recentLogMax. addRecentEventLog reads the list, trims it to leave room for one more
 * id when full, appends and saves; getRecentEventLogs is the read side. A parse failure aborts an
 * add but makes a get return an empty array.
 */
package jp.co.weltalin.android.mobileinsight.core.log;

import android.content.Context;
import android.text.TextUtils;

import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;
import jp.co.weltalin.android.mobileinsight.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Ex: 実際のJSONArrayの例
 * <pre>
 * [123,234,345,456,567]
 * </pre>
 */
public class RecentEventLog {

    /**
     * Upper bound shared by isFull, hasRoom and keepLatest; setRecentLogMax keeps values it writes
     * within 0 to 10.
     */
    public static int recentLogMax = 5;

    /**
     * 存在する recent_event_log の最大値を渡します。
     * 0-10, そしてデフォルトは 5 です。
     */
    public static synchronized void setRecentLogMax(int recentLogMaxVal) {
        // Out-of-range values are clamped and logged: -3 becomes 0, 12 becomes 10.
        if (recentLogMaxVal < 0) {
            recentLogMax = 0;
            Logger.info("You should set 0-10 as RecentLogMax but you set " + recentLogMaxVal);
            Logger.info("It set 0 to RecentLogMax.");
        } else if (recentLogMaxVal > 10) {
            recentLogMax = 10;
            Logger.info("You should set 0-10 as RecentLogMax but you set " + recentLogMaxVal);
            Logger.info("It set 10 to RecentLogMax.");
        } else {
            recentLogMax = recentLogMaxVal;
        }
    }

    /**
     * イベントログのID を recentEventLog に追加します。
     *
     * <p>既にMAX数に達していた場合は、過去のログ ID を削除し、入れ替えます。</p>
     *
     * @param context Context
     * @param id      イベントログのID
     */
    public static void addRecentEventLog(Context context, int id) {
        JSONArray recentEventLogs = readRecentLogs(context);
        // null means the stored string did not parse; returning here leaves that string as it is
        // instead of saving a new list over it.
        if (recentEventLogs == null) {
            return;
        }
        // Example with recentLogMax 5: [1,2,3,4,5] is full, keepLatest keeps [2,3,4,5] and id 6 is
        // appended to give [2,3,4,5,6]. With recentLogMax 0 the list is always full, keepLatest
        // returns an empty array, hasRoom is false, and [] is saved without the id.
        if (isFull(recentEventLogs)) {
            recentEventLogs = keepLatest(recentEventLogs);
            if (recentEventLogs == null) {
                return;
            }
        }
        if (hasRoom(recentEventLogs)) {
            recentEventLogs.put(id);
            Logger.info("Add RecentEventLog: " + Integer.toString(id));
        }
        saveRecentLogs(context, recentEventLogs);
        Logger.info(buildSavedMessage(recentEventLogs.toString(), recentEventLogs.length()));
    }

    /**
     * RecentEventLogs を取得します。
     * 保存されていない、もしくは解析に失敗した場合は空のJSONArray を返します。
     */
    public static JSONArray getRecentEventLogs(Context context) {
        String jsonString = loadRawRecentLogs(context);
        JSONArray recentEventLogs;
        // Empty or unparsable storage gives an empty array, so callers always receive a non-null
        // array.
        if (TextUtils.isEmpty(jsonString)) {
            recentEventLogs = new JSONArray();
        } else {
            try {
                recentEventLogs = new JSONArray(jsonString);
            } catch (JSONException e) {
                Logger.error("Failed to create JSONArray from: " + jsonString);
                recentEventLogs = new JSONArray();
            }
        }
        return recentEventLogs;
    }

    // -----------------------------------------------------------------------------------------
    // private methods
    // -----------------------------------------------------------------------------------------

    private static JSONArray readRecentLogs(Context context) {
        JSONArray recentEventLogs;
        String jsonString = loadRawRecentLogs(context);
        if (TextUtils.isEmpty(jsonString)) {
            Logger.info("RecentEventLog does not exist");
            recentEventLogs = new JSONArray();
        } else {
            try {
                recentEventLogs = new JSONArray(jsonString);
            } catch (JSONException e) {
                Logger.info("Failed to create RecentEventLog JSONArray");
                recentEventLogs = null;
            }
        }
        return recentEventLogs;
    }

    private static String loadRawRecentLogs(Context context) {
        return IdentifierStore.getRecentLogJson(context);
    }

    private static void saveRecentLogs(Context context, JSONArray recentEventLogs) {
        IdentifierStore.saveRecentLogJson(context, recentEventLogs.toString());
    }

    /**
     * RecentLogMax 以上に保存されていた場合 true を返します。
     */
    private static boolean isFull(JSONArray recentEventLogs) {
        return (recentEventLogs.length() >= recentLogMax);
    }

    private static boolean hasRoom(JSONArray recentEventLogs) {
        return recentLogMax > recentEventLogs.length();
    }

    /**
     * 最新の ID のみ残します。必ず引数の配列とは別の JSONArray オブジェクトを返します。
     * @return JSONArray
     */
    private static JSONArray keepLatest(JSONArray recentEventLogs) {
        JSONArray latest = new JSONArray();
        // Starting at length - recentLogMax + 1 keeps the last recentLogMax - 1 ids and leaves one
        // slot; after recentLogMax is lowered, e.g. 5 stored and a max of 3, it starts at 3 and
        // keeps two. Non-int entries are skipped, so the result can be shorter.
        for (int i = recentEventLogs.length() - recentLogMax + 1; i < recentEventLogs.length(); i++) {
            int id;
            try {
                id = recentEventLogs.getInt(i);
            } catch (JSONException e) {
                Logger.info("Failed to get int from JSONArray: " + recentEventLogs.toString());
                continue;
            }
            latest.put(id);
        }
        return latest;
    }

    private static String buildSavedMessage(String jsonString, int count) {
        StringBuilder builder = new StringBuilder();
        builder.append("Saved ");
        builder.append(count);
        builder.append(" RecentEventLog");
        if (count > 1) {
            builder.append("s");
        }
        builder.append(": ");
        builder.append(jsonString);
        return builder.toString();
    }
}
