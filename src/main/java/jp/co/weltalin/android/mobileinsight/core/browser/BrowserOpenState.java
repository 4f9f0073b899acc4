/*
 * Keeps the browser-open bookkeeping in IdentifierStore's shared preferences: a status int under
 * ob_status, where any negative value counts as opened, and a skip counter under ob_skip that
 * isQualified compares with the config's skip count. open fires an ACTION_VIEW intent for the URL
 * and onOpened increments ob_count, while start runs BrowserOpenTask through AsyncExecutor. Each
 * write here uses commit, so the value is stored when the call returns.
 */
package jp.co.weltalin.android.mobileinsight.core.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.weltalin.android.mobileinsight.core.config.Config;
import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;
import jp.co.weltalin.android.mobileinsight.tracking.BrowserOpenTask;
import jp.co.weltalin.android.mobileinsight.util.AsyncExecutor;
import jp.co.weltalin.android.mobileinsight.util.Logger;

/**
 * ブラウザ表示の状態を保存し、ブラウザを開きます。
 *
 * <p>状態: 0 未表示、-2 表示した直後、-1 表示済み</p>
 */
public class BrowserOpenState {

    private static final String KEY_STATUS = "ob_status";
    private static final String KEY_SKIP = "ob_skip";

    /**
     * @param context Context (null の場合は 0)
     */
    public static int getStatus(Context context) {
        // A null context reads as 0, so hasOpened(null) is false.
        if (context == null) {
            return 0;
        }
        return IdentifierStore.getPreferences(context).getInt(KEY_STATUS, 0);
    }

    public static void setStatus(Context context, int status) {
        IdentifierStore.getPreferences(context).edit().putInt(KEY_STATUS, status).commit();
    }

    /**
     * 既にブラウザを開いたかを返します。
     */
    public static boolean hasOpened(Context context) {
        // Any negative status, -2 or -1 alike, counts as opened.
        return getStatus(context) < 0;
    }

    /**
     * バックグラウンドで {@link BrowserOpenTask} を実行します。
     */
    public static void start(Context context, String appId, String appSecret, String extras) {
        AsyncExecutor.execute(new BrowserOpenTask(context, appId, appSecret, extras));
    }

    /**
     * 設定がブラウザ表示を許可しているかを返します。
     */
    public static boolean isOpenEnabled(Config config) {
        return config.getOpenFlag();
    }

    /**
     * 見送った回数が設定の回数に達しているかを返します。
     */
    public static boolean isQualified(Context context, Config config) {
        // With the default skip count of 0 it qualifies at once; with 3, after the third
        // onOpenSkipped.
        return IdentifierStore.getPreferences(context).getInt(KEY_SKIP, 0) >= config.getSkipCount();
    }

    /**
     * 見送った回数を数えます。
     */
    public static void onOpenSkipped(Context context) {
        int skip = IdentifierStore.getPreferences(context).getInt(KEY_SKIP, 0) + 1;
        IdentifierStore.getPreferences(context).edit().putInt(KEY_SKIP, skip).commit();
        Logger.verbose("BrowserOpen skipped: " + skip);
    }

    /**
     * URLをブラウザで開きます。
     */
    public static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the browser start from a context that is not an activity, such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * ブラウザを開いた回数(ob_count)を数えます。
     */
    public static void onOpened(Context context) {
        // Reads the stored count and saves it plus one, then logs the value read back.
        IdentifierStore.saveObCount(context, IdentifierStore.getObCount(context) + 1);
        Logger.info("BrowserOpen opened. ob_count: " + IdentifierStore.getObCount(context));
    }
}
