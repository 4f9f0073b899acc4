/*
 * Checks whether the browser-open flow may start and, if every check passes, hands the arguments
 * to BrowserOpenState.start. Each failed check logs and returns without starting. A call made
 * after the screen orientation changed only records the new orientation, and
 * BrowserOpenState.hasOpened blocks a second open.
 */
package jp.co.weltalin.android.mobileinsight.tracking;

import android.content.Context;
import android.text.TextUtils;

import jp.co.weltalin.android.mobileinsight.MobileInsightException;
import jp.co.weltalin.android.mobileinsight.core.browser.BrowserOpenState;
import jp.co.weltalin.android.mobileinsight.util.EnvironmentChecker;
import jp.co.weltalin.android.mobileinsight.util.Logger;
import jp.co.weltalin.android.mobileinsight.util.OrientationChecker;
import jp.co.weltalin.android.mobileinsight.util.PermissionChecker;

public class BrowserOpen {

    public static void open(final Context context, final String appId, final String appSecret, final String extras)
            throws MobileInsightException {
        // A status of -2, which BrowserOpenTask sets after opening a page, is turned back to -1
        // before any other step, even when a later check cancels this call.
        if (BrowserOpenState.getStatus(context) == -2) {
            BrowserOpenState.setStatus(context, -1);
        }
        Logger.info("open browser status:" + BrowserOpenState.getStatus(context));

        if (context == null) {
            Logger.warn("BrowserOpen is canceled. Context is null.");
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            Logger.warn("BrowserOpen is canceled. APP ID is null.");
            return;
        }
        if (TextUtils.isEmpty(appSecret)) {
            Logger.warn("BrowserOpen is canceled. APP SECRET is null.");
            return;
        }
        if (!PermissionChecker.hasInternetPermission(context)) {
            Logger.error("BrowserOpen is canceled. INTERNET Permission denied.");
            return;
        }
        if (!EnvironmentChecker.isSupportedOsVersion()) {
            Logger.warn("BrowserOpen is canceled. This OS version is not supported.");
            return;
        }
        if (!EnvironmentChecker.isGooglePlayServicesAvailable(context)) {
            Logger.warn("BrowserOpen is canceled. Google Play services is not available.");
            return;
        }

        // The first call saves the orientation and goes on. Later calls go on only if the
        // orientation is unchanged; otherwise they save the new orientation and return.
        if (OrientationChecker.isFirst()) {
            OrientationChecker.saveOrientation(context);
        } else if (OrientationChecker.isOrientationChanged(context)) {
            // 最初以外の画面回転はtrueが返ってくるのでreturnで終了
            Logger.verbose("BrowserOpen is canceled. Orientation changed.");
            OrientationChecker.saveOrientation(context);
            return;
        }

        // 既に一度ブラウザが開かれている場合は無効にする
        if (BrowserOpenState.hasOpened(context)) {
            Logger.info("BrowserOpen is canceled. This app has already opened.");
            return;
        }

        BrowserOpenState.start(context, appId, appSecret, extras);
    }
}
