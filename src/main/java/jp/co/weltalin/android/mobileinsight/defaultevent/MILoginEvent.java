/*
 * Builds a "login" event. Each setter writes one parameter ("method", "status" or the "success"
 * flag) through the inherited put methods and returns this, so calls can be chained.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * ログインイベントのModelクラスです。
 */
public class MILoginEvent extends MIDefaultEvent {

    public MILoginEvent() {
        super("login");
    }

    public MILoginEvent setMethod(final String method) {
        putValue("method", method);
        return this;
    }

    public MILoginEvent setStatus(final String status) {
        putValue("status", status);
        return this;
    }

    public MILoginEvent setSuccess(final boolean success) {
        putFlag("success", success);
        return this;
    }
}
