package jp.co.weltalin.android.mobileinsight.util;

/**
 * booleanを 1/0 のフラグとして扱います。
 */
public class BooleanFlag {

    private final boolean mValue;

    public BooleanFlag(boolean value) {
        mValue = value;
    }

    /**
     * フラグの値を返します。
     *
     * @return true の場合 1、false の場合 0
     */
    public int getValue() {
        return mValue ? 1 : 0;
    }
}
