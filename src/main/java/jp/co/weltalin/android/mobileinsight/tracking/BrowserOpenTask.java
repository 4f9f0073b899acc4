/*
 * Runnable that decides on and performs a single browser open. It needs an advertising ID, a
 * config loaded through ConfigLoader, a non-empty URL, the open flag and a passed qualification
 * check before it builds and opens the URL. run() catches every exception, so a failure is only
 * logged.
 */
package jp.co.weltalin.android.mobileinsight.tracking;

import android.content.Context;
import android.text.TextUtils;

import jp.co.weltalin.android.mobileinsight.MobileInsightException;
import jp.co.weltalin.android.mobileinsight.core.browser.BrowserOpenState;
import jp.co.weltalin.android.mobileinsight.core.browser.BrowserUrlBuilder;
import jp.co.weltalin.android.mobileinsight.core.config.Config;
import jp.co.weltalin.android.mobileinsight.util.AdvertisingIdUtil;
import jp.co.weltalin.android.mobileinsight.util.Logger;

public class BrowserOpenTask implements Runnable {

    /**
     * Set once at construction and read only by openBrowser; extra is passed to
     * BrowserUrlBuilder.build.
     */
    private Context context;
    private String appId;
    private String appSecret;
    private String extra;

    public BrowserOpenTask(Context context, String appId, String appSecret, String extra) {
        this.context = context;
        this.appId = appId;
        this.appSecret = appSecret;
        this.extra = extra;
    }

    @Override
    public void run() {
        try {
            openBrowser();
        } catch (Exception e) {
            Logger.debug("Failed to BrowserOpen.", e);
        }
    }

    private void openBrowser() {
        // 広告IDの取得できない端末の場合は処理を行わない
        if (AdvertisingIdUtil.getAdvertisingId(context) == null) {
            Logger.warn("Advertising ID is not available.");
            return;
        }

        Config config = null;
        try {
            config = ConfigLoader.load(context, appId, appSecret);
        } catch (MobileInsightException e) {
            Logger.verbose("Failed to load configuration for browseropen");
            return;
        }
        // ConfigLoader returns null rather than throwing when the INTERNET permission is missing,
        // the JSON can't be fetched or parsing fails.
        if (config == null) {
            Logger.verbose("Failed to load configuration for browseropen");
            return;
        }

        String url = config.getUrl();
        if (TextUtils.isEmpty(url)) {
            Logger.verbose("BrowserOpen is canceled. Url is empty.");
            return;
        }

        // BrowserOpen表示フラグがtrueかどうかチェック
        if (!BrowserOpenState.isOpenEnabled(config)) {
            Logger.verbose("BrowserOpen is canceled. Open flag is false.");
            return;
        }

        // 一定条件を満たしている場合のみ開く
        if (!BrowserOpenState.isQualified(context, config)) {
            Logger.verbose("BrowserOpen is canceled. Does not qualify open.");
            // Only the qualification check reports a skip to BrowserOpenState; the earlier
            // cancellations make no such call.
            BrowserOpenState.onOpenSkipped(context);
            return;
        }

        // URLの生成
        String browserUrl = BrowserUrlBuilder.build(context, url, appSecret, this.extra);
        Logger.verbose("BrowserOpen url: " + browserUrl);

        // After the page is opened, the open is recorded and the status is set to -2, which
        // BrowserOpen.open resets to -1 on its next call.
        BrowserOpenState.open(context, browserUrl);
        BrowserOpenState.onOpened(context);
        BrowserOpenState.setStatus(context, -2);
    }

}
