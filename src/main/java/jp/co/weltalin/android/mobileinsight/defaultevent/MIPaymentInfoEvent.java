/*
 * A commerce event named "payment_info", adding nothing beyond MICommerceEvent.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * 支払い情報入力イベントのModelクラスです。
 */
public class MIPaymentInfoEvent extends MICommerceEvent {

    public MIPaymentInfoEvent() {
        super("payment_info");
    }
}
