/*
 * Checks the runtime before the SDK starts work: whether the OS is API level 9 (Gingerbread) or
 * newer, and whether the Google Play services package is installed.
 */
package jp.co.weltalin.android.mobileinsight.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * SDKが動作する環境かを確認します。
 */
public class EnvironmentChecker {

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * 対応しているOSのバージョン(Android 2.3以降)かを返します。
     */
    public static boolean isSupportedOsVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Google Play開発者サービスがインストールされているかを返します。
     *
     * @param context Context (nullの場合は false)
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            // Only presence is checked, so any installed version counts. A missing package raises
            // NameNotFoundException, which becomes false, with a warning logged when logging is
            // on.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("Google Play services is not installed.");
            return false;
        }
    }
}
