/*
 * Remembers the screen orientation in one static field and compares later readings with it.
 * saveOrientation must run first: before that, isOrientationChanged returns false and isFirst
 * returns true.
 */
package jp.co.weltalin.android.mobileinsight.util;

import android.content.Context;

/**
 * 画面の向きの変化を確認します。
 */
public class OrientationChecker {

    /** 保存した画面の向き。未保存の場合は null */
    private static Integer sOrientation = null;

    /**
     * 画面の向きがまだ保存されていないかを返します。
     */
    public static synchronized boolean isFirst() {
        return sOrientation == null;
    }

    /**
     * 現在の画面の向きを保存します。
     */
    public static synchronized void saveOrientation(Context context) {
        sOrientation = getOrientation(context);
    }

    /**
     * 保存した画面の向きから変わったかを返します。
     */
    public static synchronized boolean isOrientationChanged(Context context) {
        // The Integer is unboxed, so values compare numerically: saved 1 (portrait) against
        // current 2 (landscape) gives true.
        return sOrientation != null && sOrientation != getOrientation(context);
    }

    private static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
