/*
 * Read-only access to the advertising ID and opt-out state held by IdentifierStore. Both methods
 * simply delegate, so they report only what has already been stored there.
 */
package jp.co.weltalin.android.mobileinsight.util;

import android.content.Context;

import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;

/**
 * 保存されているGoogle広告IDを扱います。
 */
public class AdvertisingIdUtil {

    /**
     * 保存されているGoogle広告IDを返します。
     *
     * @return Google広告ID。取得されていない場合は null
     */
    public static String getAdvertisingId(Context context) {
        return IdentifierStore.getGoogleAdvertisingId(context);
    }

    /**
     * 広告トラッキングの制限(オプトアウト)が設定されているかを返します。
     */
    public static boolean isOptOut(Context context) {
        return IdentifierStore.isOptOut(context);
    }
}
