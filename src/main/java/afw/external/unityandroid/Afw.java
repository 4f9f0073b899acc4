/*
 * Static helpers: one checks whether a package is installed, and one runs a Runnable on the main
 * thread after a delay in milliseconds.
 */
package afw.external.unityandroid;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/**
 * 共通ファンクション
 * 
 */
public class Afw {

	public Afw() {
	}

	/** package中に指定したシェアアプリがあるかチェックする */
	public static Boolean ExistsApplication(Activity activity, String packgeName) {
		try {
			// The lookup throws NameNotFoundException when the package is absent, which maps to
			// false.
			activity.getPackageManager().getApplicationInfo(packgeName, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 第一引数：!!!!非同期で実行したい関数!!!!
	// 第二引数：何ミリ秒後に実行するのか
	static public void callWaitForSeconds(final Runnable runnable, final int waitMsec) {
		// Bound to the main looper, so the runnable runs on the UI thread whichever thread calls
		// this.
		final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

		mainThreadHandler.postDelayed(runnable, waitMsec);
	}
}
