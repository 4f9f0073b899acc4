/*
 * A commerce event whose log event name is fixed to check_out.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * チェックアウトイベントのModelクラスです。
 */
public class MICheckOutEvent extends MICommerceEvent {

    public MICheckOutEvent() {
        super("check_out");
    }
}
