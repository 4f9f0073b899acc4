/*
 * Builds an "end_level" event. The constructor hands that name to MIDefaultEvent, and each setter
 * stores one parameter under its snake_case key and returns this, so calls chain.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * レベル終了イベントのModelクラスです。
 */
public class MIEndLevelEvent extends MIDefaultEvent {

    public MIEndLevelEvent() {
        super("end_level");
    }

    public MIEndLevelEvent setEvent(final String event) {
        putValue("event", event);
        return this;
    }

    public MIEndLevelEvent setUiAchievement(final int uiAchievement) {
        putIntValue("ui_achievement", uiAchievement);
        return this;
    }

    public MIEndLevelEvent setSuccess(final boolean success) {
        putFlag("success", success);
        return this;
    }
}
