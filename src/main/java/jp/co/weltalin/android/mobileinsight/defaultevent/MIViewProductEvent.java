/*
 * A commerce event named "view_product", with nothing added to MICommerceEvent.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * 商品閲覧イベントのModelクラスです。
 */
public class MIViewProductEvent extends MICommerceEvent {

    public MIViewProductEvent() {
        super("view_product");
    }
}
