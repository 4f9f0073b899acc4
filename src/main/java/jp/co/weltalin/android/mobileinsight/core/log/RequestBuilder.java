/*
 * Assembles the request JSON built for sending stored event logs: meta (identifiers and app
 * credentials), environment (screen, locale, SIM, versions, network, model), user (segment data
 * and encoded customer id) and event (the event log string parsed as an array). Values come from
 * IdentifierStore, AdvertisingIdUtil, AppUpdateUtil, UserDataProvider and system services at the
 * moment of the call, and most missing strings become "" so their keys stay present. Any
 * JSONException from the builders or from parsing the event string is rethrown as
 * MobileInsightException.
 */
package jp.co.weltalin.android.mobileinsight.core.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;

import jp.co.weltalin.android.mobileinsight.MIUserData;
import jp.co.weltalin.android.mobileinsight.MobileInsightException;
import jp.co.weltalin.android.mobileinsight.core.store.IdentifierStore;
import jp.co.weltalin.android.mobileinsight.util.AdvertisingIdUtil;
import jp.co.weltalin.android.mobileinsight.util.AppUpdateUtil;
import jp.co.weltalin.android.mobileinsight.util.Logger;
import jp.co.weltalin.android.mobileinsight.util.PermissionChecker;
import jp.co.weltalin.android.mobileinsight.util.StringEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * request JSON
 * <pre>
 * {
 *   "meta": {                      # from RequestBuilder.buildMeta
 *     "identifier": {              # from RequestBuilder.buildIdentifierJson
 *       "idfa": "",
 *       "idfa_optout": false,
 *       "bcookie": "",
 *       "ucookie": "",
 *       "fp": "",
 *       "permanent_uuid": "",
 *       "temporary_uuid": "",
 *       "idfv": "",
 *       "ymi_trackid": ""
 *     },
 *     "app": {                     # from RequestBuilder.buildAppJson
 *       "bundleid": "",
 *       "id": 0,
 *       "secret": "",
 *       "ob_count": 3
 *     }
 *   },
 *   "environment": {               # from RequestBuilder.buildEnvironmentJson
 *     "os": 2,
 *     "layout_w": 480,
 *     "layout_h": 800,
 *     "lang": "ja",
 *     "mcc": "440",
 *     "cc": "jp",
 *     "sdk_version": "3.5.1",
 *     "app_version": "4.6.6",
 *     "os_version": "4.0.4",
 *     "ua": "com.example.sample/4.6.6 (Android 4.0.4; ja-JP)",
 *     "wifi": 0,
 *     "model": ""
 *   },
 *   "user": {                      # from RequestBuilder.buildUserJson
 *     "segment": {                 # from RequestBuilder.buildSegmentJson
 *       "gender": 2,
 *       "birth": "20010101",
 *       "attribute": ""
 *     },
 *     "identifier": {              # from RequestBuilder.buildCustomerIdJson
 *       "customer_id": ""
 *     }
 *   },
 *   "event": [                     # from eventLogs
 *     {
 *       "id": 1,
 *       "time": 1234567890,
 *       ...
 *     }
 *   ]
 * }
 * </pre>
 */
public class RequestBuilder {

    /**
     * 送信用 JSON を生成します。
     *
     * @param context             Context
     * @param yssAppAccountId     YssAppAccountId
     * @param yssAppLicenseString YssAppLicenseString
     * @param eventLogs           EventLogs
     * @return JSONObject
     * @throws MobileInsightException
     */
    public static JSONObject buildRequest(Context context, String yssAppAccountId, String yssAppLicenseString, String eventLogs) throws MobileInsightException {
        JSONObject request = new JSONObject();
        try {
            JSONObject meta = buildMeta(context, yssAppAccountId, yssAppLicenseString);
            JSONObject environment = buildEnvironmentJson(context);
            JSONObject user = buildUserJson(context);
            // eventLogs must be a JSON array string; an empty string, which EventLogStore saves
            // once every log is removed, fails to parse here and surfaces as
            // MobileInsightException.
            JSONArray event = new JSONArray(eventLogs);
            request.put("meta", meta);
            request.put("environment", environment);
            request.put("user", user);
            request.put("event", event);
        } catch (JSONException e) {
            throw new MobileInsightException("Failed to parse JSON", e);
        }
        return request;
    }

    // -----------------------------------------------------------------------------------------
    // private methods
    // -----------------------------------------------------------------------------------------

    private static JSONObject buildMeta(Context context, String yssAppAccountId, String yssAppLicenseString) throws JSONException {
        JSONObject identifier = buildIdentifierJson(context);
        JSONObject app = buildAppJson(context, yssAppAccountId, yssAppLicenseString);
        JSONObject meta = new JSONObject();
        meta.put("identifier", identifier);
        meta.put("app", app);
        return meta;
    }

    private static JSONObject buildIdentifierJson(Context context) throws JSONException {
        // Apart from temporary_uuid, each identifier is normalised so an absent value becomes ""
        // and its key is still written.
        String adid = AdvertisingIdUtil.getAdvertisingId(context);
        if (TextUtils.isEmpty(adid)) {
            adid = "";
        }
        boolean isOptOut = AdvertisingIdUtil.isOptOut(context);
        String bcookie = IdentifierStore.getBcookie(context);
        if (TextUtils.isEmpty(bcookie)) {
            bcookie = "";
        }
        String ucookie = IdentifierStore.getUcookie(context);
        if (TextUtils.isEmpty(ucookie)) {
            ucookie = "";
        }
        String fp = IdentifierStore.getFp(context);
        if (TextUtils.isEmpty(fp)) {
            fp = "";
        }
        // permanent_uuid and idfv are always sent as empty strings.
        String permanent_uuid = "";
        // temporary_uuid gets no empty fallback; org.json's put with a null value removes the key
        // rather than adding it.
        String temporary_uuid = IdentifierStore.getTemporaryUuid(context);
        String idfv = "";
        String ymiTrackid = IdentifierStore.getYmiTrackId(context);
        if (TextUtils.isEmpty(ymiTrackid)) {
            ymiTrackid = "";
        }

        JSONObject identifier = new JSONObject();
        identifier.put("idfa", adid);
        identifier.put("idfa_optout", isOptOut);
        identifier.put("bcookie", bcookie);
        identifier.put("ucookie", ucookie);
        identifier.put("fp", fp);
        identifier.put("permanent_uuid", permanent_uuid);
        identifier.put("temporary_uuid", temporary_uuid);
        identifier.put("idfv", idfv);
        identifier.put("ymi_trackid", ymiTrackid);
        return identifier;
    }

    private static JSONObject buildAppJson(Context context, String yssAppAccountId, String yssAppLicenseString) throws JSONException {
        String bundleid = context.getPackageName();
        if (TextUtils.isEmpty(bundleid)) {
            bundleid = "";
        }
        // ob_count is capped at 255: a stored 300 is sent as 255, smaller values pass unchanged.
        int obCount = IdentifierStore.getObCount(context);
        obCount = Math.min(255, obCount);
        JSONObject app = new JSONObject();
        app.put("bundleid", bundleid);
        // yssAppAccountId must be a decimal integer string; otherwise Integer.valueOf throws
        // NumberFormatException, which is not a JSONException and so passes through buildRequest
        // unwrapped.
        app.put("id", Integer.valueOf(yssAppAccountId));
        app.put("secret", yssAppLicenseString);
        app.put("ob_count", obCount);
        return app;
    }

    private static JSONObject buildEnvironmentJson(Context context) throws JSONException {
        // The map must hold both width and height; a missing entry unboxes null and throws
        // NullPointerException.
        Map<String, Integer> screenSize = AppUpdateUtil.getScreenSize(context);
        int width = screenSize.get("width");
        int height = screenSize.get("height");
        Locale lang = Locale.getDefault();
        // getSimOperator returns the MCC followed by the MNC; only the three-digit MCC is kept.
        // Null becomes "".
        String mcc = getSimOperator(context);
        // Example: "44010" becomes "440"; a value of three characters or fewer, including "", is
        // kept as is.
        if (mcc.length() > 3) {
            mcc = mcc.substring(0, 3);
        }
        String appVersion = AppUpdateUtil.getAppVersion(context);
        if (TextUtils.isEmpty(appVersion)) {
            appVersion = "";
        }
        String osVersion = AppUpdateUtil.getOsVersion();
        String ua = AppUpdateUtil.getUserAgent();
        // wifi holds the 0/1/2 code from getNetworkType rather than a boolean.
        int wifi = getNetworkType(context);
        String cc = getCountryCode();
        String languageCode = getLanguageCode();
        String model = getDeviceModel();

        JSONObject environment = new JSONObject();
        environment.put("layout_w", width);
        environment.put("layout_h", height);
        // This Locale value is replaced by the second lang put below, which writes languageCode.
        environment.put("lang", lang);
        environment.put("mcc", mcc);
        environment.put("sdk_version", "3.5.1");
        environment.put("app_version", appVersion);
        environment.put("os_version", osVersion);
        environment.put("os", 2);
        environment.put("ua", ua);
        environment.put("wifi", wifi);
        // cc and languageCode may be null, and put then leaves out those keys.
        environment.put("cc", cc);
        environment.put("lang", languageCode);
        environment.put("model", model);
        return environment;
    }

    /**
     * Segment and customer id each fetch user data separately through UserDataProvider.
     */
    private static JSONObject buildUserJson(Context context) throws JSONException {
        JSONObject segment = buildSegmentJson(context);
        JSONObject identifier = buildCustomerIdJson(context);
        JSONObject user = new JSONObject();
        user.put("segment", segment);
        user.put("identifier", identifier);
        return user;
    }

    private static JSONObject buildSegmentJson(Context context) throws JSONException {
        MIUserData userData = UserDataProvider.getInstance(context).getUserData();
        // -1 stands for no gender both when user data is absent and when getGender returns -1;
        // either way MIUserData.GENDER_UNKNOWN is sent.
        int gender = -1;
        if (userData != null) {
            gender = userData.getGender();
        }
        if (gender == -1) {
            gender = MIUserData.GENDER_UNKNOWN;
        }
        String birth = null;
        if (userData != null) {
            birth = userData.getBirth();
        }
        // Null or empty birth and attribute are sent as "" so the keys stay present.
        if (TextUtils.isEmpty(birth)) {
            birth = "";
        }
        String attribute = null;
        if (userData != null) {
            attribute = userData.getAttribute();
        }
        if (TextUtils.isEmpty(attribute)) {
            attribute = "";
        }
        JSONObject segment = new JSONObject();
        segment.put("gender", gender);
        segment.put("birth", birth);
        segment.put("attribute", attribute);
        return segment;
    }

    private static JSONObject buildCustomerIdJson(Context context) throws JSONException {
        String customerId = null;
        MIUserData userData = UserDataProvider.getInstance(context).getUserData();
        if (userData != null) {
            customerId = userData.getId();
        }
        if (TextUtils.isEmpty(customerId)) {
            customerId = "";
        }
        // Encoding runs after the empty fallback, so an absent id reaches StringEncoder as "".
        customerId = StringEncoder.encode(customerId);
        JSONObject identifier = new JSONObject();
        identifier.put("customer_id", customerId);
        return identifier;
    }

    private static String getSimOperator(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator gives the MCC and MNC digits, or null or empty when no SIM operator is
        // available; null becomes "" so the caller can call length() on the result.
        String simOperator = telManager.getSimOperator();
        if (simOperator == null) {
            simOperator = "";
        }
        return simOperator;
    }

    /**
     * 0: wifi,
     * 1: mobile,
     * 2: unknown
     *
     * @param context Context
     * @return 0/1/2
     */
    private static int getNetworkType(Context context) {
        int retVal = 2;
        // Without ACCESS_NETWORK_STATE the method logs and reports 2 instead of querying
        // ConnectivityManager.
        if (!PermissionChecker.hasNetworkStatePermission(context)) {
            Logger.error("Not allow permission: ACCESS_NETWORK_STATE");
            return retVal;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, is reported as 2.
        if (info == null || !info.isConnected()) {
            return retVal;
        }
        // API levels below 8 match on the type name text; later levels switch on the type
        // constants, where every listed mobile variant maps to 1 and other types such as ethernet
        // or Bluetooth leave 2.
        if (Build.VERSION.SDK_INT < 8) {
            String result = info.getTypeName();
            if (result.equalsIgnoreCase("WIFI")) {
                retVal = 0;
            } else if (result.equalsIgnoreCase("MOBILE")) {
                retVal = 1;
            }
        } else {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    retVal = 0;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    retVal = 1;
                    break;
            }
        }
        return retVal;
    }

    /**
     * Country Code を小文字で返します。
     *
     * @return Country Code. 取得できない場合は null
     */
    private static String getCountryCode() {
        // Example: a default locale of ja_JP gives "jp"; a locale with no country gives null,
        // which the put in buildEnvironmentJson turns into an absent cc key.
        String countryCode = null;
        Locale locale = Locale.getDefault();
        if (locale != null) {
            String country = locale.getCountry();
            if (!TextUtils.isEmpty(country)) {
                countryCode = country.toLowerCase();
            }
        }
        return countryCode;
    }

    /**
     * Language Code を小文字で返します。
     *
     * @return Language Code. 取得できない場合は null
     */
    private static String getLanguageCode() {
        // Example: a default locale of ja_JP gives "ja"; an empty language gives null.
        String languageCode = null;
        Locale locale = Locale.getDefault();
        if (locale != null) {
            String language = locale.getLanguage();
            if (!TextUtils.isEmpty(language)) {
                languageCode = language.toLowerCase();
            }
        }
        return languageCode;
    }

    private static String getDeviceModel() {
        return android.os.Build.MODEL;
    }
}
