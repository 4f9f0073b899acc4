package jp.co.weltalin.android.mobileinsight.core.browser;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import jp.co.weltalin.android.mobileinsight.util.AdvertisingIdUtil;

/**
 * ブラウザで開くURLを生成します。
 */
public class BrowserUrlBuilder {

    /**
     * 設定のURLに、広告ID(idfa)、APP SECRET(secret)、任意の文字列(trk)を付けます。
     *
     * @param context   Context
     * @param url       設定のURL
     * @param appSecret APP SECRET
     * @param extra     任意の文字列(null の場合は付けません)
     * @return URL
     */
    public static String build(Context context, String url, String appSecret, String extra) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("idfa", AdvertisingIdUtil.getAdvertisingId(context));
        builder.appendQueryParameter("secret", appSecret);
        if (!TextUtils.isEmpty(extra)) {
            builder.appendQueryParameter("trk", extra);
        }
        return builder.build().toString();
    }
}
