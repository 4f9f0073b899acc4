/*
 * Gathers app and device details for the SDK. getAppVersion reads the versionName from the package
 * manager and, on success, caches it with the package name in static fields that getUserAgent
 * later reads. checkVersion and isUpdated share one preferences key. An update check must
 * therefore run before the new version is saved; otherwise it compares the version with itself and
 * reports false. Screen size and OS version are read fresh on each call.
 */
package jp.co.weltalin.android.mobileinsight.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;

/**
 * アプリのバージョンと端末の情報を扱います。
 */
public class AppUpdateUtil {

    private static final String KEY_APP_VERSION = "app_version";

    /** getAppVersion で読んだパッケージ名とバージョン。User-Agent に使います。 */
    private static String sPackageName = "";
    private static String sAppVersion = "";

    /**
     * アプリのバージョン名(versionName)を返します。
     *
     * @return バージョン名。取得できない場合は null
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Cached only when the lookup succeeds. A failure leaves the previous values, which
            // start as empty strings.
            sPackageName = context.getPackageName();
            sAppVersion = version;
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug("Failed to get app version.", e);
            return null;
        }
    }

    /**
     * アプリのバージョンを保存します。
     */
    public static void checkVersion(Context context, String version) {
        IdentifierStore.getPreferences(context).edit().putString(KEY_APP_VERSION, version).commit();
        Logger.debug("App version: " + version);
    }

    /**
     * 保存されているバージョンと違うか(アップデートされたか)を返します。
     * バージョンが保存されていない場合は false です。
     */
    public static boolean isUpdated(Context context, String version) {
        String saved = IdentifierStore.getPreferences(context).getString(KEY_APP_VERSION, null);
        // Example: saved "1.0" and current "1.1" give true. A null version against any saved value
        // also gives true.
        return saved != null && !saved.equals(version);
    }

    /**
     * 画面サイズを返します。
     *
     * @return "width", "height" のピクセル数
     */
    public static Map<String, Integer> getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Map<String, Integer> size = new HashMap<String, Integer>();
        size.put("width", metrics.widthPixels);
        size.put("height", metrics.heightPixels);
        return size;
    }

    /**
     * OSのバージョンを返します。
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * User-Agentを返します。例) com.example.sample/4.6.6 (Android 4.0.4; ja-JP)
     */
    public static String getUserAgent() {
        Locale locale = Locale.getDefault();
        // Before getAppVersion has succeeded, the first part is just "/". A locale without a
        // country ends in "-", as in "en-".
        return sPackageName + "/" + sAppVersion + " (Android " + getOsVersion() + "; "
                + locale.getLanguage() + "-" + locale.getCountry() + ")";
    }
}
