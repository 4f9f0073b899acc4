/*
 * Builds a "tutorial" event. Chainable setters store "content_id" as a string and "success" as a
 * flag, each returning this.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * チュートリアルイベントのModelクラスです。
 */
public class MITutorialEvent extends MIDefaultEvent {

    public MITutorialEvent() {
        super("tutorial");
    }

    public MITutorialEvent setContentId(final String contentId) {
        putValue("content_id", contentId);
        return this;
    }

    public MITutorialEvent setSuccess(final boolean success) {
        putFlag("success", success);
        return this;
    }
}
