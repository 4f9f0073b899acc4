/*
 * Builds an "invite" event whose only parameter, "method", is set through a chainable setter.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * 招待イベントのModelクラスです。
 */
public class MIInviteEvent extends MIDefaultEvent {

    public MIInviteEvent() {
        super("invite");
    }

    public MIInviteEvent setMethod(final String method) {
        putValue("method", method);
        return this;
    }
}
