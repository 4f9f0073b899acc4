/*
 * Checks a default event by running each stored string, int and flag value through EventValidator,
 * stopping at the first invalid one. It then applies currency and item rules to commerce events.
 * It reads the event's package-private maps directly, so it must stay in the same package.
 */
package jp.co.weltalin.android.mobileinsight.defaultevent;

import java.util.Map;

import jp.co.weltalin.android.mobileinsight.core.log.EventValidator;
import jp.co.weltalin.android.mobileinsight.util.BooleanFlag;

/**
 * デフォルトイベントの値をEventValidatorで検証します。
 */
public class DefaultEventValidator {

    /**
     * イベントの値がすべて正しいかを確認する.
     *
     * <p>
     * 購入イベントは通貨とアイテムが必須です。
     * </p>
     *
     * @param event デフォルトイベント
     * @return 正しい場合 true
     */
    public static boolean isValid(final MIDefaultEvent event) {
        for (Map.Entry<String, String> entry : event.mValues.entrySet()) {
            if (EventValidator.isValueInvalid(entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        for (Map.Entry<String, Integer> entry : event.mIntValues.entrySet()) {
            if (EventValidator.isIntValueInvalid(entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        for (Map.Entry<String, Boolean> entry : event.mFlags.entrySet()) {
            if (EventValidator.isFlagValueInvalid(entry.getKey(), new BooleanFlag(entry.getValue()))) {
                return false;
            }
        }
        // This branch returns by itself, so purchase events get the required currency and item
        // checks instead of the optional ones below. It must stay before the general commerce
        // check.
        if (event instanceof MIPurchaseEvent) {
            MICommerceEvent purchase = (MICommerceEvent) event;
            return !EventValidator.isNullableCurrencyInvalid(purchase.mCurrency)
                    && !EventValidator.isItemListRequiredInvalid(MICommerceEvent.ITEMS, purchase.mItems);
        }
        if (event instanceof MICommerceEvent) {
            MICommerceEvent commerce = (MICommerceEvent) event;
            // Outside purchases, a null currency is accepted and only a set one is validated.
            if (commerce.mCurrency != null && EventValidator.isCurrencyInvalid(commerce.mCurrency)) {
                return false;
            }
            return !EventValidator.isItemListInvalid(MICommerceEvent.ITEMS, commerce.mItems);
        }
        return true;
    }
}
