/*
 * Holds one user's profile: an id, a gender code, a birth year and a free attribute string. The
 * constructor calls init(), which resets every field to its empty value. Each setter stores its
 * argument and logs the stored value. getBirth() does not return the raw year but formats it
 * through formatBirth.
 */
package jp.co.weltalin.android.mobileinsight;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.co.weltalin.android.mobileinsight.util.Logger;

/**
 * MobileInsightにユーザーデータを登録するためModelクラスです。
 *
 */
public class MIUserData {

    /**
     * Gender codes. setGender stores any int without checking it, and a value outside 0..2 is
     * logged as ERROR.
     */
    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;
    public static final int GENDER_UNKNOWN = 2;

    /** ユーザID **/
    private String mUserId;
    /** 性別 **/
    private int mGender;
    /** 生年 **/
    private int mBirth;
    /** 属性 **/
    private String mAttribute;

    /**
     * 新しいMIUserDataのインスタンスを作成します。
     */
    public MIUserData() {
        init();
    }

    /**
     * プロパティを初期化します。
     */
    public void init() {
        // Reset values are empty strings, unknown gender and birth year 0, which getBirth() turns
        // into an empty string.
        mUserId = "";
        mGender = GENDER_UNKNOWN;
        mBirth = 0;
        mAttribute = "";
    }

    /**
     * ユーザIDを返します。
     *
     * @return String ユーザID
     */
    public String getId() {
        return mUserId;
    }

    /**
     * ユーザIDを設定します。
     *
     * @param userId ユーザID
     */
    public void setId(String userId) {
        mUserId = userId;
        Logger.info("Add customerId: [" + mUserId + "]");
    }

    /**
     * 性別を返します。
     *
     * @return int 0:男性 1:女性 2:不明
     */
    public int getGender() {
        return mGender;
    }

    /**
     * 性別を設定します。
     *
     * @param gender : 0(男性) 1(女性) 2(不明)
     */
    public void setGender(int gender) {
        mGender = gender;
        Logger.info("Add gender: [" + convertGenderToString(mGender) + "]");
    }

    /**
     * 生年を返します。
     *
     * @return String 生年。FORMAT(yyyy)
     */
    public String getBirth() {
        return formatBirth(mBirth);
    }

    /**
     * 生年を設定します。
     *
     * @param birth 生年(YYYY)
     */
    public void setBirth(int birth) {
        // Zero and negative years collapse to 0, the unset value. For example, setBirth(-5) stores
        // 0, and getBirth() then returns "".
        mBirth = (0 < birth) ? birth : 0;
        Logger.info("Add birth: [" + mBirth + "]");
    }

    /**
     * 属性を返します。
     *
     * @return 属性
     */
    public String getAttribute() {
        return mAttribute;
    }

    /**
     * 属性を設定します。
     *
     * @param attribute 属性
     */
    public void setAttribute(String attribute) {
        mAttribute = attribute;
        Logger.info("Add attribute: [" + mAttribute + "]");
    }

    /**
     * Used only to build the log text in setGender; the stored gender code is not changed.
     */
    private String convertGenderToString(int gender) {
        switch (gender) {
            case GENDER_MALE:
                return "MALE";
            case GENDER_FEMALE:
                return "FEMALE";
            case GENDER_UNKNOWN:
                return "UNKNOWN";
            default:
                return "ERROR";
        }
    }

    private String formatBirth(int birth) {
        // Guards the unset value 0; anything below 1 gives an empty string instead of a formatted
        // year.
        if (birth < 1) {
            return "";
        }
        // The calendar is cleared so that only the year matters; the month and day set below do
        // not appear in the "yyyy" output. For example, 1985 gives "1985", and a year below 1000
        // is zero-padded, so 50 gives "0050".
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(birth, 1, 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        return sdf.format(calendar.getTime());
    }
}
