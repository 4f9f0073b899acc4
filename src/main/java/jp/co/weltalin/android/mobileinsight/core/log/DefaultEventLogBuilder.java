package jp.co.weltalin.android.mobileinsight.core.log;

import android.content.Context;
import android.text.TextUtils;

import jp.co.weltalin.android.mobileinsight.core.event.SessionStore;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIDefaultEvent;
import jp.co.weltalin.android.mobileinsight.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the "default" category log object for an MIDefaultEvent.
 */
public class DefaultEventLogBuilder {

    /**
     * Build Default Event Log
     *
     * <pre>
     * {
     * "id": long,
     * "time": seconds since epoch,
     * "type": "default",
     * "first": boolean,
     * "event": "view_product" etc.,
     * "previous_custom_event": [recent event log ids],
     * "payment": [],
     * "attr": {event values}
     * }
     * </pre>
     *
     * @param context   Context
     * @param id        イベントログID (イベントに設定されます)
     * @param epochTime 時刻
     * @param category  種別
     * @param eventName イベント名
     * @param event     デフォルトイベント
     * @return イベントログ。生成に失敗した場合 null
     */
    public static JSONObject buildDefaultEventLog(Context context, long id, long epochTime, String category,
                                                  String eventName, MIDefaultEvent event) {
        JSONObject log = new JSONObject();
        try {
            log.put("id", id);
            log.put("time", epochTime);
            log.put("type", category);
            log.put("first", SessionStore.isFirst(context));
            log.put("event", TextUtils.isEmpty(eventName) ? "" : eventName);
            log.put("previous_custom_event", RecentEventLog.getRecentEventLogs(context));
            log.put("payment", new JSONArray());
            log.put("attr", event.getAttr());
            event.setEventId((int) id);
        } catch (JSONException e) {
            Logger.error("Failed to create Default Event Log");
            log = null;
        }
        return log;
    }
}
