/*
 * GoogleAdvertisingIdFetcher calls onSuccess with the ID, or onError when the lookup throws.
 */
package jp.co.weltalin.android.mobileinsight.core.adid;

/**
 * Google広告IDの取得結果を受け取ります。
 */
public interface GoogleAdvertisingIdFetcherListener {

    void onSuccess(String googleAdvertisingId);

    void onError(String message);
}
