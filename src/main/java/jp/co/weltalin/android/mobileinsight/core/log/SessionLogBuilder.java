package jp.co.weltalin.android.mobileinsight.core.log;

import android.content.Context;
import android.text.TextUtils;

import jp.co.weltalin.android.mobileinsight.core.event.SessionStore;
import jp.co.weltalin.android.mobileinsight.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the "system" category log object for session start and session end.
 */
public class SessionLogBuilder {

  /**
   * Build Session Event Log
   *
   * <pre>
   * Format:
   * {
   * // common
   * "id": long,
   * "start_time": seconds since epoch,
   * "p_session_end": seconds since epoch,
   * "time": seconds since epoch,
   * "type": "system",
   *
   * // session start
   * "start_time": 0,
   * "p_session_end": long,
   * "first": boolean,
   *
   * // session end
   * "start_time": long,
   * "p_session_end": 0,
   *
   * // etc.
   * "event": "session_start" or "session_end",
   * "previous_custom_event": [],
   * "payment": [],
   * "attr": {},
   * }
   * </pre>
   *
   * <p>
   * Ex:
   * </p>
   *
   * <pre>
   * "start_time": 1392020323,
   * "p_session_end": 0,
   * "time": 11110000,
   * "type": "system",
   * "first": false,
   * "event": "session_end",
   * "previous_custom_event": [],
   * "payment": [],
   * "attr": {}
   * </pre>
   *
   * @param context      Context
   * @param id           イベントログID
   * @param epochTime    時刻
   * @param category     種別
   * @param sessionState session_start/end
   * @return セッションログ。生成に失敗した場合 null
   */
  public static JSONObject buildSessionLog(Context context, long id,
                                           long epochTime, String category, String sessionState) {
    JSONObject log = new JSONObject();
    try {
      log.put("id", id);
      log.put("time", epochTime);

      // session_end fills start_time and sets p_session_end to 0; session_start does the reverse.
      // Any other state writes neither key.
      if (sessionState.equals("session_end")) {
        long startTime = SessionStore.getSessionStart(context);
        log.put("start_time", startTime);
        log.put("p_session_end", 0);
      } else if (sessionState.equals("session_start")) {
        long previousSessionEnd = SessionStore.getSessionLatest(context);
        log.put("start_time", 0);
        log.put("p_session_end", previousSessionEnd);
      }

      log.put("type", category);

      boolean first = SessionStore.isFirst(context);
      log.put("first", SessionStore.isFirst(context));
      // The first flag is cleared once it is read as true, so only one session log carries
      // "first": true.
      if (first) {
        Logger.warn("is first from system event");
        SessionStore.setFirst(context, false);
      }

      log.put("event", TextUtils.isEmpty(sessionState) ? "" : sessionState);

      RecentEventLog.getRecentEventLogs(context);

      // These keys are always present, and always empty, in session logs.
      log.put("previous_custom_event", emptyJsonArray());
      log.put("payment", emptyJsonArray());
      log.put("attr", emptyJsonObject());
    } catch (JSONException e) {
      Logger.error("Failed to create Session Log");
      // Null makes EventLogStore.appendEventLog skip this log.
      log = null;
    }

    return log;
  }

  // -----------------------------------------------------------------------------------------
  // private methods
  // -----------------------------------------------------------------------------------------

  private static JSONArray emptyJsonArray() {
    return new JSONArray();
  }

  private static JSONObject emptyJsonObject() {
    return new JSONObject();
  }
}
