/*
 * Immutable holder for one item attached to an event. The constructor stores name, price and
 * quantity once in final fields, and the getters only read them back, so a -1 passed in stays the
 * not-set marker.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

/**
 * イベントに含めるアイテムを管理するModelクラスです。
 */
public class MIEventItems {

    private final String mId;
    private final double mPrice;
    private final int mQuantity;

    /**
     * @param name アイテム名(IDとして送信)
     * @param price 価格(-1: 未設定)
     * @param quantity 数量(-1: 未設定)
     */
    public MIEventItems(final String name, final double price, final int quantity) {
        mId = name;
        mPrice = price;
        mQuantity = quantity;
    }

    public String getId() {
        return mId;
    }

    public double getPrice() {
        return mPrice;
    }

    public int getQuantity() {
        return mQuantity;
    }
}
