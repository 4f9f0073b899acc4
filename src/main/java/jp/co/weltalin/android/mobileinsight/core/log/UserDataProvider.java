/*
 * Stores one MIUserData as a JSON string under a single key in the SDK preferences and reads it
 * back field by field. Each getInstance call builds a new provider; all state lives in the
 * preferences, so separate instances see the same data. A null context makes every method a no-op:
 * reads give a fresh MIUserData and writes only log a warning.
 */
package jp.co.weltalin.android.mobileinsight.core.log;

import android.content.Context;
import android.text.TextUtils;

import jp.co.weltalin.android.mobileinsight.MIUserData;
import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;
import jp.co.weltalin.android.mobileinsight.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーデータを保存します。アプリを再起動しても残ります。
 */
public class UserDataProvider {

    private static final String KEY_USER_DATA = "user_data";

    private final Context mContext;

    private UserDataProvider(Context context) {
        mContext = context;
    }

    /**
     * @param context Context (init前の null も可。その場合は保存も読み込みもしません)
     */
    public static UserDataProvider getInstance(Context context) {
        return new UserDataProvider(context);
    }

    /**
     * 保存されているユーザーデータを返します。
     *
     * @return MIUserData。保存されていない場合は新しい MIUserData
     */
    public MIUserData getUserData() {
        // A fresh MIUserData is returned for a null context, for nothing stored, or for an empty
        // string.
        MIUserData userData = new MIUserData();
        if (mContext == null) {
            return userData;
        }
        String json = IdentifierStore.getPreferences(mContext).getString(KEY_USER_DATA, null);
        if (TextUtils.isEmpty(json)) {
            return userData;
        }
        // Fields are set in order. If a JSONException hits a later field, such as a missing
        // gender, the fields set before it stay on the returned object.
        try {
            JSONObject object = new JSONObject(json);
            userData.setId(object.optString("id"));
            userData.setGender(object.getInt("gender"));
            String birth = object.getString("birth");
            if (!TextUtils.isEmpty(birth)) {
                userData.setBirth(Integer.parseInt(birth));
            }
            userData.setAttribute(object.optString("attribute"));
        } catch (JSONException e) {
            Logger.error("Failed to read UserData");
        }
        return userData;
    }

    /**
     * ユーザーデータを保存します。
     */
    public void setUserData(MIUserData userData) {
        if (mContext == null) {
            Logger.warn("Failed to set UserData. Context is null.");
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("id", userData.getId());
            object.put("gender", userData.getGender());
            object.put("birth", userData.getBirth());
            object.put("attribute", userData.getAttribute());
            // The whole object replaces the previous JSON, and commit writes it synchronously
            // before returning.
            IdentifierStore.getPreferences(mContext).edit().putString(KEY_USER_DATA, object.toString()).commit();
        } catch (JSONException e) {
            Logger.error("Failed to save UserData");
        }
    }

    /**
     * ユーザーデータを削除します。
     */
    public void clearUserData() {
        if (mContext == null) {
            Logger.warn("Failed to clear UserData. Context is null.");
            return;
        }
        IdentifierStore.getPreferences(mContext).edit().remove(KEY_USER_DATA).commit();
        Logger.info("Cleared UserData");
    }
}
