/*
 * Writes the token expiry value as an int under its own key in the SDK preferences, committing
 * synchronously.
 */
package jp.co.weltalin.android.mobileinsight.core.store.setting;

import android.content.Context;

import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;

/**
 * 受信トークンの削除期限を保存します。
 */
public class TokenExpireSetting {

    private static final String KEY = "token_expire";

    public static void save(Context context, int tokenExpire) {
        IdentifierStore.getPreferences(context).edit().putInt(KEY, tokenExpire).commit();
    }
}
