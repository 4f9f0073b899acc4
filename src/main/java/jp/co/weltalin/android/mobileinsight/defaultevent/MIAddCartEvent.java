/*
 * A commerce event whose log event name is fixed to add_cart.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * カート追加イベントのModelクラスです。
 */
public class MIAddCartEvent extends MICommerceEvent {

    public MIAddCartEvent() {
        super("add_cart");
    }
}
