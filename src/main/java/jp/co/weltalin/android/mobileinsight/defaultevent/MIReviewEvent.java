/*
 * Builds a "review" event. The constructor fixes the name, and each chainable setter stores one
 * parameter: "rate" as an int, and the content name, type and id as strings.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * レビューイベントのModelクラスです。
 */
public class MIReviewEvent extends MIDefaultEvent {

    public MIReviewEvent() {
        super("review");
    }

    public MIReviewEvent setRate(final int rate) {
        putIntValue("rate", rate);
        return this;
    }

    public MIReviewEvent setContentName(final String contentName) {
        putValue("content_name", contentName);
        return this;
    }

    public MIReviewEvent setContentType(final String contentType) {
        putValue("content_type", contentType);
        return this;
    }

    public MIReviewEvent setContentId(final String contentId) {
        putValue("content_id", contentId);
        return this;
    }
}
