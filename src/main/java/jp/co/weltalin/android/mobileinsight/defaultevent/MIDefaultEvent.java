/*
 * Holds an event name, a log ID and three insertion-ordered maps of string, int and flag values,
 * which subclass setters fill under snake_case keys. getAttr turns the maps into the attr object
 * that DefaultEventLogBuilder puts in a log. That builder also writes the log ID back through
 * setEventId. DefaultEventValidator reads the maps directly.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.weltalin.android.mobileinsight.util.BooleanFlag;
import jp.co.weltalin.android.mobileinsight.util.Constants;

/**
 * MobileInsightに送信するデフォルトイベントの基底Modelクラスです。
 *
 * 値はsnake_caseのキーで保持し、未設定(Constants.UNSET)の値は送信しません。
 */
public abstract class MIDefaultEvent {

    private final String mEventName;
    /**
     * Stays 0 until a log is built for this event.
     */
    private int mEventId = 0;

    final Map<String, String> mValues = new LinkedHashMap<String, String>();
    final Map<String, Integer> mIntValues = new LinkedHashMap<String, Integer>();
    final Map<String, Boolean> mFlags = new LinkedHashMap<String, Boolean>();

    protected MIDefaultEvent(final String eventName) {
        mEventName = eventName;
    }

    /**
     * イベント名を返します。
     *
     * @return String イベント名
     */
    public String getEventName() {
        return mEventName;
    }

    /**
     * イベントログのIDを返します。ログに追加される前は0です。
     *
     * @return int イベントログID
     */
    public int getEventId() {
        return mEventId;
    }

    /**
     * イベントログのIDを設定します。
     *
     * @param eventId イベントログID
     */
    public void setEventId(final int eventId) {
        mEventId = eventId;
    }

    /**
     * 設定された値をJSONObjectで返します。
     *
     * @return JSONObject イベントの値
     */
    public JSONObject getAttr() {
        JSONObject attr = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : mValues.entrySet()) {
                attr.put(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Integer> entry : mIntValues.entrySet()) {
                attr.put(entry.getKey(), entry.getValue().intValue());
            }
            // Flags are written last. If a key exists in more than one map, the flag wins over the
            // int and the int wins over the string.
            for (Map.Entry<String, Boolean> entry : mFlags.entrySet()) {
                attr.put(entry.getKey(), new BooleanFlag(entry.getValue()).getValue());
            }
        } catch (JSONException e) {
            // Keys are never null, so put does not throw here.
        }
        return attr;
    }

    protected void putValue(final String key, final String value) {
        // Passing Constants.UNSET removes the key so getAttr leaves it out. Putting an existing
        // key again replaces its value but keeps its original position in the map.
        if (value == Constants.UNSET) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
    }

    protected void putIntValue(final String key, final int value) {
        mIntValues.put(key, value);
    }

    protected void putFlag(final String key, final boolean value) {
        mFlags.put(key, value);
    }
}
