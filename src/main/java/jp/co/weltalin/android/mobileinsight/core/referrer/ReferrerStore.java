/*
 * Keeps two unrelated values. The install referrer from an Intent is written to the SDK
 * preferences. The package ID is held only in a static field, so it is lost when the process ends
 * and must be set again after each start.
 */
package jp.co.weltalin.android.mobileinsight.core.referrer;

import android.content.Context;
import android.content.Intent;

import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;
import jp.co.weltalin.android.mobileinsight.util.Logger;

/**
 * インストールリファラと、init で指定された独自のPackageIDを保存します。
 */
public class ReferrerStore {

    private static final String KEY_REFERRER = "referrer";

    private static String sPackageId = null;

    /**
     * Intent の referrer を保存します。
     */
    public static void save(Context context, Intent intent) {
        String referrer = intent.getStringExtra(KEY_REFERRER);
        // A missing extra yields null, and putString with null removes the stored referrer.
        IdentifierStore.getPreferences(context).edit().putString(KEY_REFERRER, referrer).commit();
        Logger.info("Saved referrer: " + referrer);
    }

    /**
     * 独自のPackageIDを設定します。設定の取得でパッケージ名の代わりに送信されます。
     *
     * @param packageId PackageID (null の場合はパッケージ名を使用)
     */
    public static synchronized void setPackageId(String packageId) {
        sPackageId = packageId;
    }

    public static synchronized String getPackageId() {
        return sPackageId;
    }
}
