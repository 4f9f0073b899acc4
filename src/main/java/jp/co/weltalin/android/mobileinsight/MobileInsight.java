/*
 * Static entry point of the SDK. init checks the app id and secret, stores them with the
 * application context in static fields, prepares the referrer and identifier stores, then starts
 * tracking and registers lifecycle callbacks. Later calls (browser open, open URL, resume and
 * pause, events, broadcast receive) pass the stored values on to tracking helpers, so init must
 * run first; before it, they pass a null context and an empty id and secret. The tracking entry
 * points catch and log exceptions rather than throwing. addEvent hands its work to AsyncExecutor,
 * and the user-data methods call UserDataProvider directly.
 */
package jp.co.weltalin.android.mobileinsight;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

import jp.co.weltalin.android.mobileinsight.core.referrer.ReferrerStore;
import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;
import jp.co.weltalin.android.mobileinsight.util.AppUpdateUtil;
import jp.co.weltalin.android.mobileinsight.util.AsyncExecutor;
import jp.co.weltalin.android.mobileinsight.util.LifecycleTracker;
import jp.co.weltalin.android.mobileinsight.util.Logger;
import jp.co.weltalin.android.mobileinsight.defaultevent.MIDefaultEvent;
import jp.co.weltalin.android.mobileinsight.tracking.AppTracking;
import jp.co.weltalin.android.mobileinsight.tracking.BrowserOpen;
import jp.co.weltalin.android.mobileinsight.tracking.DeepLinkTracker;
import jp.co.weltalin.android.mobileinsight.core.log.UserDataProvider;

/**
 * APP INSIGHTへアクセス解析データを送信するためのSDKとして提供します。<br>
 *
 * {@link MobileInsight#init(Application, String, String)} を呼び出し、初期化する必要があります。<br>
 * この時、APP IDとToken Keyをパラメータとして与える必要があります。<br>
 *
 * イベントを送信するためには、
 * {@link MobileInsight#onResume()}, {@link MobileInsight#onPause()}<br>
 * {@link MobileInsight#addEvent(MIDefaultEvent)}を呼び出す必要があります。
 *
 */
public class MobileInsight {

    /**
     * Written only by init through the synchronized setters. Most public methods read these fields
     * directly; only the user-data methods go through getContext().
     */
    private static Context appContext = null;
    private static String appId = "";
    private static String appSecret = "";

    /**
     * インスタンス化禁止
     */
    private MobileInsight() {
    }

    /**
     * Contextを返します。
     */
    private static synchronized Context getContext() {
        return appContext;
    }

    /**
     * Contextを設定します。
     */
    private static synchronized void setContext(final Context context) {
        appContext = context;
    }

    /**
     * Application IDを取得します。
     *
     * @return String Application ID
     */
    private static synchronized String getAppId() {
        return appId;
    }

    /**
     * Application IDを設定します。
     *
     * @param appId Application ID
     */
    private static synchronized void setAppId(String appId) {
        MobileInsight.appId = appId;
    }

    /**
     * Application secretを取得します。
     *
     * @return String Application secret
     */
    private static synchronized String getAppSecret() {
        return appSecret;
    }

    /**
     * Application secretを設定します
     *
     * @param appSecret Application secret
     */
    private static synchronized void setAppSecret(String appSecret) {
        MobileInsight.appSecret = appSecret;
    }

    /**
     * MobileInsightの送信を開始します。
     *
     * @param application Application
     * @param appId APP INSIGHTのAPP IDを指定
     * @param appSecret APP INSIGHTのTOKEN KEYを指定
     */
    public static void init(final Application application, final String appId, final String appSecret) {
        // Passes a null packageId, which reaches ReferrerStore.setPackageId unchanged.
        init(application, appId, appSecret, null);
    }

    /**
     * MobileInsightの送信を開始します。
     *
     * @param application Application
     * @param appId APP INSIGHTのAPP IDを指定
     * @param appSecret APP INSIGHTのTOKEN KEYを指定
     * @param packageId 独自のPackageIDを設定するIDを指定
     */
    public static void init(Application application, final String appId, final String appSecret, final String packageId) {
        // Every exception, including the IllegalArgumentException thrown for an empty id or
        // secret, is caught and logged below. A failed init therefore never throws to the caller,
        // and it keeps whatever static state was set before the failure.
        try {
            Logger.notice("SDK version: 3.5.1"
                    +" OS version: "
                    + Build.VERSION.RELEASE
                    +" PackageID: "
                    + "jp.co.weltalin.android.mobileinsight");

            // TextUtils.isEmpty is true for both null and "", so either value rejects init before
            // any state is stored.
            if (TextUtils.isEmpty(appId)) {
                throw new IllegalArgumentException("Failed to init MobileInsight. Invalid appId: " + appId);
            }
            if (TextUtils.isEmpty(appSecret)) {
                throw new IllegalArgumentException("Failed to init MobileInsight. Invalid  appSecret: " + appSecret);
            }

            // Stored before any helper runs, because the calls below read the static appContext,
            // appId and appSecret.
            setContext(application.getApplicationContext());
            setAppId(appId);
            setAppSecret(appSecret);

            ReferrerStore.setPackageId(packageId);
            IdentifierStore.initialize(appContext);

            // Generate a TemporaryUUID if none is stored yet.
            if (TextUtils.isEmpty(IdentifierStore.getTemporaryUuid(appContext))) {
                // Only called when no temporary UUID is found, so an existing value is never
                // replaced here.
                IdentifierStore.setTemporaryUuid(appContext, UUID.randomUUID().toString());
            }
            Logger.debug("TemporaryUUID: " + IdentifierStore.getTemporaryUuid(appContext));

            AppTracking.onInit(appContext);

            AppUpdateUtil.checkVersion(appContext, AppUpdateUtil.getAppVersion(appContext));

            // Time measurement starts inside init itself, using the values just stored.
            onResume();

            // Lifecycle callbacks are registered only on API level 14 (ICE_CREAM_SANDWICH) and
            // later. On older versions nothing is registered, and measurement depends on the app
            // calling onResume() and onPause().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                LifecycleTracker.register(application, MobileInsight.appId, MobileInsight.appSecret);
            }
        } catch (Exception e) {
            Logger.error("init error.", e);
        }
    }

    /**
     * アプリ外でのブラウザ表示行動を送信します。<br>
     * 例)バナータップ、リンクタップ
     *
     * @param context Context
     */
    public static void openBrowser(final Context context) {
        openBrowser(context, null);
    }

    /**
     * アプリ外でのブラウザ表示行動を送信します。<br>
     * 例)バナータップ、リンクタップ
     *
     * @param context Context
     * @param trk 任意の文字列(null可)
     */
    public static void openBrowser(final Context context, final String trk) {
        try {
            // Reads the static id and secret; before init they are empty strings.
            BrowserOpen.open(context, appId, appSecret, trk);
        } catch (Exception e) {
            Logger.error("BrowserOpen error.", e);
        }
    }

    /**
     * 起動時のURIを処理し、イベントの送信処理を行います。
     *
     * @param launchURI 起動時のURI
     */
    public static void setOpenURL(final Uri launchURI) {
        try {
            // Deep-link tracking runs first. If it throws, the catch below skips the open-URL
            // tracking as well.
            DeepLinkTracker.track(appContext, launchURI);
            AppTracking.trackOpenUrl(appContext, launchURI, appId, appSecret);
        } catch (Exception e) {
            Logger.error("setOpenURL error.", e);
        }
    }

    /**
     * アプリで発生するイベントの時間計測を開始します。
     */
    public static void onResume() {
        try {
            // Errors here are logged with Logger.error, while onPause logs its errors with
            // debugError.
            AppTracking.trackStart(appContext, appId, appSecret);
        } catch (Exception e) {
            Logger.error("TrackingStart error.", e);
        }
    }

    /**
     * アプリで発生するイベントの時間計測を終了します。
     */
    public static void onPause() {
        try {
            AppTracking.trackFinish(appContext);
        } catch (Exception e) {
            Logger.debugError("TrackingFinish error.", e);
        }
    }

    /**
     * MobileInsightのイベント送信を行います。
     *
     * @param event デフォルトイベントModel
     */
    public static void addEvent(final MIDefaultEvent event) {
        // Returns before any tracking happens. The task reads appContext, appId and appSecret when
        // it runs, not when addEvent is called.
        AsyncExecutor.execute(new Runnable() {

            @Override
            public void run() {
                AppTracking.trackEvent(appContext, appId, appSecret, event);
            }
        });
    }

    /**
     * UserDataProviderからMIUserData取得します。
     *
     * @return MIUserData
     */
    public static MIUserData getUserData() {
        // Passes the stored application context, which is null until init has run.
        return UserDataProvider.getInstance(getContext()).getUserData();
    }

    /**
     * 受け取ったMIUserDataをUserDataProviderに保存します。<br>
     *
     * @param userData ユーザーデータ
     */
    public static void setUserData(MIUserData userData) {
        // The caller's object is given to the provider; the provider decides whether it is copied
        // or kept.
        UserDataProvider.getInstance(getContext()).setUserData(userData);
    }

    /**
     * UserDataProviderからユーザーデータを削除します。<br>
     */
    public static void clearUserData() {
        UserDataProvider.getInstance(getContext()).clearUserData();
    }

    /**
     * 受け取ったIntentについて、イベントの送信処理を行います。
     *
     * @param context onReceiveメソッドで受け取ったContext
     * @param intent onReceiveメソッドで受け取ったIntent
     */
    public static void onReceive(final Context context, final Intent intent) {
        try {
            // Uses the context handed to the receiver instead of appContext; only the id and
            // secret come from init.
            AppTracking.trackReceive(context, intent, appId, appSecret);
        } catch (Exception e) {
            Logger.error("onReceive error.", e);
        }
    }

    /**
     * SDKが出力するログを表示制御します。
     *
     * @param isDebug
     *            SDKが出力するログ<br>
     *            true: 表示<br>
     *            false: 非表示
     */
    public static void setDebug(boolean isDebug) {
        // setDebug and the deprecated showSdkLog both switch the same Logger flag.
        Logger.setEnabled(isDebug);
    }

    /**
     * SDKが出力するログを表示制御します。
     *
     * @Deprecated {@link #setDebug(boolean)}を使用ください。
     *
     * @param isDebug
     *            SDKが出力するログ<br>
     *            true: 表示<br>
     *            false: 非表示
     */
    @Deprecated
    public static void showSdkLog(boolean isDebug) {
        Logger.setEnabled(isDebug);
    }

    // Old Public API Support

    /**
     * 指定されたイベントを送信します。
     *
     * @Deprecated {@link #addEvent(MIDefaultEvent)}を使用ください。
     *
     * @param context Context
     * @param event デフォルトイベントModel
     */
    @Deprecated
    public static void addEvent(final Context context, final MIDefaultEvent event) {
        // Same asynchronous path as addEvent(MIDefaultEvent), except that the task captures the
        // caller's context instead of appContext.
        AsyncExecutor.execute(new Runnable() {

            @Override
            public void run() {
                AppTracking.trackEvent(context, appId, appSecret, event);
            }
        });
    }

    /**
     * アプリで発生するイベントの時間計測を開始します。<br>
     * 
     * @Deprecated {@link #onResume()}を使用ください。
     * 
     * @param context Context
     */
    @Deprecated
    public static void start(final Context context) {
        try {
            // Works like onResume() but with a context supplied by the caller; errors are logged
            // the same way.
            AppTracking.trackStart(context, appId, appSecret);
        } catch (Exception e) {
            Logger.error("TrackingStart error.", e);
        }
    }

    /**
     * アプリで発生するイベントの時間計測を終了します。<br>
     * 
     * @Deprecated {@link #onPause()}を使用ください。
     * 
     * @param context Context
     */
    @Deprecated
    public static void finish(final Context context) {
        try {
            // Works like onPause() but with a context supplied by the caller; errors go to
            // debugError.
            AppTracking.trackFinish(context);
        } catch (Exception e) {
            Logger.debugError("TrackingFinish error.", e);
        }
    }
}
