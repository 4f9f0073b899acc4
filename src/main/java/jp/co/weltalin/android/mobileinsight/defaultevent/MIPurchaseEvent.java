/*
 * Builds a "purchase" commerce event. The constructor sets the currency and adds the first item
 * before returning, so both are present even if no setter follows.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

import jp.co.weltalin.android.mobileinsight.MICurrency;

/**
 * 購入イベントのModelクラスです。通貨とアイテムは必須です。
 */
public class MIPurchaseEvent extends MICommerceEvent {

    public MIPurchaseEvent(final MICurrency currency, final MIEventItems item) {
        super("purchase");
        setCurrency(currency);
        addItem(item);
    }

    /**
     * Overridden only to narrow the return type, so chaining keeps MIPurchaseEvent.
     */
    @Override
    public MIPurchaseEvent setNewCustomer(final boolean newCustomer) {
        super.setNewCustomer(newCustomer);
        return this;
    }

    /**
     * 注文IDを設定します。
     */
    public MIPurchaseEvent setId(final String id) {
        putValue("id", id);
        return this;
    }
}
