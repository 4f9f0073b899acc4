/*
 * Pairs a currency code with a hard or soft flag for events sent to MobileInsight. The constructor
 * is private, so the only instances are the eight predefined constants (all hard) and those made
 * by hard() and soft(). There are no setters, so the name and flag never change after
 * construction.
 */
package jp.co.weltalin.android.mobileinsight;

import jp.co.weltalin.android.mobileinsight.util.Constants;

/**
 * MobileInsightにイベントを送信する際に使用する通貨を管理するModelクラスです。
 *
 */
public class MICurrency {

    /**
     * Exported key names; nothing in this class reads either constant.
     */
    public static final String CURRENCY = "currency";
    public static final String IS_SOFT_CURRENCY = "is_soft_currency";

    /**
     * Every predefined constant is created as a hard currency; use soft() to get a soft currency
     * with one of these codes.
     */
    public static final MICurrency CNY = new MICurrency("CNY", true);
    public static final MICurrency EUR = new MICurrency("EUR", true);
    public static final MICurrency GBP = new MICurrency("GBP", true);
    public static final MICurrency IDR = new MICurrency("IDR", true);
    public static final MICurrency JPY = new MICurrency("JPY", true);
    public static final MICurrency KRW = new MICurrency("KRW", true);
    public static final MICurrency SGD = new MICurrency("SGD", true);
    public static final MICurrency USD = new MICurrency("USD", true);

    /**
     * The only constructor overwrites both initializers, so no instance ever holds the default
     * name or the default flag.
     */
    private String mCurrencyName = Constants.DEFAULT_CURRENCY_NAME;
    private boolean mIsHardCurrency = true;

    private MICurrency(final String currencyName, boolean isHardCurrency) {
        mCurrencyName = currencyName;
        mIsHardCurrency = isHardCurrency;
    }

    /**
     * ハードカレンシーで通貨を作成します
     *
     * @param currencyName 通貨名
     * @return MICurrency
     */
    public static MICurrency hard(final String currencyName) {
        // Each call builds a new instance, even for a code that matches a predefined constant. The
        // class defines no equals, so compare currencies by getName() and the flag, not by
        // reference.
        return new MICurrency(currencyName, true);
    }

    /**
     * ソフトカレンシーで通貨を作成します
     *
     * @param currencyName 通貨名
     * @return MICurrency
     */
    public static MICurrency soft(final String currencyName) {
        // Stores false as the hard flag, so isSoftCurrency() returns true; the name is not
        // checked, so null or empty is accepted.
        return new MICurrency(currencyName, false);
    }

    /**
     * このインスタンスの通貨名を返します
     *
     * @return String 通貨名
     */
    public String getName() {
        return mCurrencyName;
    }

    /**
     * このインスタンスがハードカレンシーかを返します。
     *
     * @return boolean true:ハードカレンシー、false:ソフトカレンシー
     */
    public boolean isHardCurrency() {
        return mIsHardCurrency;
    }

    /**
     * このインスタンスがソフトカレンシーかを返します。
     *
     * @return boolean true:ソフトカレンシー、false:ハードカレンシー
     */
    public boolean isSoftCurrency() {
        // Always the negation of isHardCurrency(); a currency is either hard or soft.
        return !mIsHardCurrency;
    }

}
