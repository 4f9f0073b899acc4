/*
 * A commerce event named "view_basket", with nothing added to MICommerceEvent.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * カート閲覧イベントのModelクラスです。
 */
public class MIViewBasketEvent extends MICommerceEvent {

    public MIViewBasketEvent() {
        super("view_basket");
    }
}
