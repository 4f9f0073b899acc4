/*
 * Stores the ymi_trackid query parameter of a deep-link URI through IdentifierStore; a null URI or
 * a missing parameter leaves the stored value unchanged.
 */
package jp.co.weltalin.android.mobileinsight.tracking;

import android.content.Context;
import android.net.Uri;

import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;

public class DeepLinkTracker {
    private static String trackIdParam = "ymi_trackid";

    public static void track(Context context, Uri data) {
        if (data != null) {
            String trackId = data.getQueryParameter(trackIdParam);
            if(trackId!=null) {
                IdentifierStore.saveYmiTrackId(context, trackId);
            }
        }
    }
}
