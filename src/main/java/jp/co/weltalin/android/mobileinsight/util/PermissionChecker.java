/*
 * Asks the PackageManager whether this app's own package holds INTERNET or ACCESS_NETWORK_STATE.
 * Both are normal permissions, granted at install when declared in the manifest, so no runtime
 * request is involved.
 */
package jp.co.weltalin.android.mobileinsight.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * アプリに許可されているパーミッション(マニフェストで宣言し、インストール時に許可されたもの)を確認します。
 */
public class PermissionChecker {

    /**
     * INTERNET が許可されているかを返します。
     */
    public static boolean hasInternetPermission(Context context) {
        return hasPermission(context, Manifest.permission.INTERNET);
    }

    /**
     * ACCESS_NETWORK_STATE が許可されているかを返します。
     */
    public static boolean hasNetworkStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    private static boolean hasPermission(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED, including PERMISSION_DENIED, yields false.
        return context.getPackageManager().checkPermission(permission, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED;
    }
}
