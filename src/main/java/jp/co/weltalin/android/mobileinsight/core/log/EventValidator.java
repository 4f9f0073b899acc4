/*
 * Checks event names, key/value pairs, currencies and item lists against fixed limits before they
 * are added to event data, returning true when the input is invalid and logging an error for most
 * rejections. Every method that takes a key checks it first through isKeyInvalid (not unset, at
 * most 63 characters). Names, string values, currency names and item ids may have at most 255
 * characters; integers, prices and quantities must not be negative; flags must be 0 or 1; item
 * lists hold at most 10 items. The Required variants also reject null lists and missing fields
 * that the plain variants let through.
 */
package jp.co.weltalin.android.mobileinsight.core.log;

import java.util.List;

import jp.co.weltalin.android.mobileinsight.MICurrency;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIEventItems;
import jp.co.weltalin.android.mobileinsight.util.BooleanFlag;
import jp.co.weltalin.android.mobileinsight.util.Constants;
import jp.co.weltalin.android.mobileinsight.util.Logger;

public class EventValidator {

    /**
     * 引数で与えられたカスタムイベント名 が不正であるか否かを確認する.
     *
     * <p>
     * 255 文字を超えた場合は不正とみなす。
     * </p>
     *
     * @param name イベント名
     * @return 不正である場合 true
     */
    public static boolean isNameInvalid(final String name) {
        // Length is String.length(), so 255 characters pass and 256 fail; a null name throws
        // NullPointerException inside isLengthExceeded.
        if (isLengthExceeded(name, 255)) {
            Logger.error("Failed to add EventData. Name [" + name
                    + "] is too long.");
            return true;
        }
        return false;
    }

    /**
     * 引数で与えられたKeyとValueが不正であるか否かを確認する.
     *
     * <p>
     * <ul>
     * <li>Key: 未設定ではなく 63 文字以下</li>
     * <li>Value: 255 文字以下</li>
     * </ul>
     * </p>
     *
     * @param key   key
     * @param value value
     * @return 不正である場合 true
     */
    public static boolean isValueInvalid(final String key, final String value) {
        // An invalid key returns before the value is looked at; value must be non-null for the
        // length check.
        if (isKeyInvalid(key)) {
            return true;
        }
        if (isLengthExceeded(value, 255)) {
            Logger.error("Key [" + key + "]'s Value [" + value
                    + "] is too long.");
            return true;
        }
        return false;
    }

    /**
     * 引数で与えられたKeyとvalueのペアが不正であるか否かを確認する.
     *
     * <p>
     * {@literal value < 0}<br/>
     * の場合は不正とみなす
     * </p>
     *
     * @param key   key
     * @param value value
     * @return 不正である場合 true
     */
    public static boolean isIntValueInvalid(final String key, final int value) {
        if (isKeyInvalid(key)) {
            return true;
        }
        // Zero is allowed; only values below zero are rejected.
        if (isNegative(value)) {
            Logger.error("Key [" + key + "]'s Value ["
                    + Integer.toString(value) + "] is a negative number.");
            return true;
        }
        return false;
    }

    /**
     * 引数で与えられたKeyとvalueのペアが不正であるか否かを確認する.
     *
     * <p>
     * フラグの値が 0 もしくは 1 ではない場合は不正とみなす。
     * </p>
     *
     * @param key   key
     * @param value value
     * @return 不正である場合 true
     */
    public static boolean isFlagValueInvalid(final String key,
                                             final BooleanFlag value) {
        if (isKeyInvalid(key)) {
            return true;
        }
        // The flag's int form decides: 0 and 1 pass, anything else is rejected with a log.
        if (!isBinaryFlag(value.getValue())) {
            Logger.error("Key [" + key + "]'s Value [" + Integer.toString(value.getValue())
                    + "] is not 0 or 1.");
            return true;
        }
        return false;
    }

    /**
     * 引数で与えられたMICurrencyが不正であるか否かを確認する.
     *
     * <p>
     * <ul>
     * <li>ハードカレンシーのフラグが 0 もしくは 1 であるか</li>
     * <li>通貨名が 255 文字以下であるか</li>
     * </ul>
     * </p>
     *
     * @param mc MICurrency
     * @return 不正である場合 true
     */
    public static boolean isCurrencyInvalid(final MICurrency mc) {
        // mc must be non-null here. A flag that is not 0 or 1 falls through to the final return
        // true without a log message, while a valid flag leaves only the name length to decide.
        final BooleanFlag hardCurrencyFlag = new BooleanFlag(
                mc.isHardCurrency());
        if (isBinaryFlag(hardCurrencyFlag.getValue())) {
            if (isLengthExceeded(mc.getName(), 255)) {
                Logger.error("Currency [" + mc.getName()
                        + "] is too long.");
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * イベントとして追加するアイテムリストが不正であるか否かを確認する.
     *
     *
     * @param mc アイテムリスト
     * @return 不正である場合 true
     */
    public static boolean isItemListInvalid(final String key,
                                            final List<MIEventItems> mc) {
        if (isKeyInvalid(key)) {
            return true;
        }

        // mc must be non-null, and unlike isItemListRequiredInvalid an empty list passes. Example:
        // 11 items are rejected at once, 10 are checked one by one.
        if (mc.size() > 10) {
            Logger.error("item size [" + Integer.toString(mc.size())
                    + "] exceeded.");
            return true;
        }

        // Stops at the first invalid item, so later items are neither checked nor logged.
        for (final MIEventItems item : mc) {
            if (isItemInvalid(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * アイテムリストが不正であるか否かを確認する. 必須項目版
     *
     * <p>
     * null もしくは空のリストも不正とみなす。
     * </p>
     *
     * @param key key
     * @param mc  アイテムリスト
     * @return 不正である場合 true
     */
    public static boolean isItemListRequiredInvalid(final String key,
                                            final List<MIEventItems> mc) {
        if (isKeyInvalid(key)) {
            return true;
        }

        // Null and empty lists are rejected here without a log message.
        if (mc == null) {
            return true;
        }
        if (mc.isEmpty()) {
            return true;
        }

        if (mc.size() > 10) {
            Logger.error("item size [" + Integer.toString(mc.size())
                    + "] exceeded.");
            return true;
        }

        for (final MIEventItems item : mc) {
            if (isItemRequiredInvalid(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * MICurrency が不正であるか否かを確認する.
     *
     * <p>
     * null もしくは通貨名が未設定の場合も不正とみなす。
     * </p>
     *
     * @param mc MICurrency
     * @return 不正である場合 true
     */
    public static boolean isNullableCurrencyInvalid(final MICurrency mc) {
        if (mc == null) {
            return true;
        }
        // Reference comparison: only the Constants.UNSET instance itself counts as an unset name.
        if (mc.getName() == Constants.UNSET) {
            return true;
        }
        final BooleanFlag hardCurrencyFlag = new BooleanFlag(
                mc.isHardCurrency());
        if (isBinaryFlag(hardCurrencyFlag.getValue())) {
            if (isLengthExceeded(mc.getName(), 255)) {
                Logger.error("Currency [" + mc.getName()
                        + "] is too long.");
                return true;
            }
            return false;
        }
        return true;
    }

    // -----------------------------------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------------------------------

    private static boolean isItemInvalid(final MIEventItems item) {
        if (item == null) {
            Logger.error("item is null.");
            return true;
        }

        // Each optional field is checked only when set: an id that is the Constants.UNSET
        // instance, a price of -1 and a quantity of -1 mark missing values and pass. Example:
        // price -1 passes, 0 passes, -0.5 fails.
        if (item.getId() != Constants.UNSET) {
            if (isLengthExceeded(item.getId(), 255)) {
                Logger.error("item id [" + item.getId()
                        + "] is too long.");
                return true;
            }
        }

        if (Double.compare(item.getPrice(), -1) != 0) {
            if (isNegativeDouble(item.getPrice())) {
                Logger.error("item price ["
                        + Double.toString(item.getPrice())
                        + "] is a negative number.");
                return true;
            }
        }

        if (item.getQuantity() != -1) {
            if (isNegative(item.getQuantity())) {
                Logger.error("item quantity ["
                        + Integer.toString(item.getQuantity())
                        + "] is a negative number.");
                return true;
            }
        }
        return false;
    }

    /**
     * item が不正であるか否かを確認する. 必須項目版
     *
     * @param item アイテム
     * @return 不正である場合 true
     */
    private static boolean isItemRequiredInvalid(final MIEventItems item) {
        if (item == null) {
            Logger.error("item is null.");
            return true;
        }

        if (item.getId() != Constants.UNSET) {
            if (isLengthExceeded(item.getId(), 255)) {
                Logger.error("item id [" + item.getId()
                        + "] is too long.");
                return true;
            }
        }

        // Here -1 means the required price is missing and is rejected; other negatives are
        // rejected in the else branch, and zero passes.
        if (Double.compare(item.getPrice(), -1) == 0) {
            Logger.error("item price is nothing.");
            return true;
        } else if (isNegativeDouble(item.getPrice())) {
            Logger.error("item price ["
                    + Double.toString(item.getPrice())
                    + "] is a negative number.");
            return true;
        }

        // Same rule for quantity: -1 is reported as missing, any other negative as negative.
        if (item.getQuantity() == -1) {
            Logger.error("item quantity is nothing.");
            return true;
        } else if (isNegative(item.getQuantity())) {
            Logger.error("item quantity ["
                    + Integer.toString(item.getQuantity())
                    + "] is a negative number.");
            return true;
        }
        return false;
    }

    private static boolean isKeyInvalid(final String key) {
        // == compares references, so only the Constants.UNSET instance itself counts as unset; any
        // other key goes on to the length check.
        if (key == Constants.UNSET) {
            Logger.error("Failed to add eventData to EventData. Key ["
                    + key + "] is null.");
            return true;
        }
        // Keys allow up to 63 characters, so 63 passes and 64 fails.
        if (isLengthExceeded(key, 63)) {
            Logger.error("Failed to add eventData to EventData. Key ["
                    + key + "] is too long.");
            return true;
        }
        return false;
    }

    private static boolean isLengthExceeded(final String value,
                                            final int threshold) {
        // Strictly greater than, so a length equal to the threshold is still valid.
        if (value.length() > threshold) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isNegative(final int num) {
        if (num < 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isNegativeDouble(final double num) {
        // Double.compare orders -0.0 below 0.0, so -0.0 counts as negative here.
        if (Double.compare(num, 0.0) < 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isBinaryFlag(final int num) {
        if ((num == 0) || (num == 1)) {
            return true;
        } else {
            return false;
        }
    }
}
