/*
 * Builds a "start_level" event. Chainable setters store the "event" string and the "ui_level"
 * number, the counterpart of the end-level event's "ui_achievement".
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * レベル開始イベントのModelクラスです。
 */
public class MIStartLevelEvent extends MIDefaultEvent {

    public MIStartLevelEvent() {
        super("start_level");
    }

    public MIStartLevelEvent setEvent(final String event) {
        putValue("event", event);
        return this;
    }

    public MIStartLevelEvent setUiLevel(final int uiLevel) {
        putIntValue("ui_level", uiLevel);
        return this;
    }
}
