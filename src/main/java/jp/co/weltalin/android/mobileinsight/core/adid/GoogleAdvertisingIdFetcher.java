/*
 * Reads the Google advertising ID through AsyncExecutor, saves the limit-ad-tracking flag via
 * IdentifierStore, then hands the ID to the listener's onSuccess. If the Play services call
 * throws, onError gets the message and nothing is stored.
 */
package jp.co.weltalin.android.mobileinsight.core.adid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;
import jp.co.weltalin.android.mobileinsight.util.AsyncExecutor;
import jp.co.weltalin.android.mobileinsight.util.Logger;

/**
 * Google Play開発者サービスからGoogle広告IDを取得します。
 */
public class GoogleAdvertisingIdFetcher {

    /**
     * バックグラウンドでGoogle広告IDを取得し、オプトアウトのフラグを保存して listener に渡します。
     *
     * @param context   Context
     * @param appId     APP ID
     * @param appSecret APP SECRET
     * @param listener  結果を受け取るリスナー
     */
    public static void fetch(final Context context, final String appId, final String appSecret,
                             final GoogleAdvertisingIdFetcherListener listener) {
        AsyncExecutor.execute(new Runnable() {

            @Override
            public void run() {
                Logger.verbose("Fetching Google Advertising ID. APP ID: " + appId);
                AdvertisingIdClient.Info info;
                try {
                    info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (Exception e) {
                    listener.onError("Failed to get Google Advertising ID. " + e);
                    return;
                }
                // The opt-out flag is saved before onSuccess runs, so a listener reading it from
                // IdentifierStore already sees the new value.
                IdentifierStore.saveOptOut(context, info.isLimitAdTrackingEnabled());
                listener.onSuccess(info.getId());
            }
        });
    }
}
