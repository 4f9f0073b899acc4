/*
 * Builds a "sign_up" event with the same three chainable parameters as the login event: "method"
 * and "status" as strings, and "success" as a flag.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * 会員登録イベントのModelクラスです。
 */
public class MISignUpEvent extends MIDefaultEvent {

    public MISignUpEvent() {
        super("sign_up");
    }

    public MISignUpEvent setMethod(final String method) {
        putValue("method", method);
        return this;
    }

    public MISignUpEvent setStatus(final String status) {
        putValue("status", status);
        return this;
    }

    public MISignUpEvent setSuccess(final boolean success) {
        putFlag("success", success);
        return this;
    }
}
