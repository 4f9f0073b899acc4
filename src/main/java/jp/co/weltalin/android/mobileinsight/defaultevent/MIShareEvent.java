/*
 * Builds a "share" event. Each setter stores one parameter and returns this for chaining.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * シェアイベントのModelクラスです。
 */
public class MIShareEvent extends MIDefaultEvent {

    public MIShareEvent() {
        super("share");
    }

    public MIShareEvent setContentType(final String contentType) {
        putValue("content_type", contentType);
        return this;
    }

    public MIShareEvent setMethod(final String method) {
        putValue("method", method);
        return this;
    }

    public MIShareEvent setContentName(final String contentName) {
        putValue("content_name", contentName);
        return this;
    }

    /**
     * Here "content_id" is stored as an int through putIntValue, whereas the review and tutorial
     * events store the same key as a string.
     */
    public MIShareEvent setContentId(final int contentId) {
        putIntValue("content_id", contentId);
        return this;
    }
}
