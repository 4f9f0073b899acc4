/*
 * Unity player activity that forwards activity results and permission results to registered
 * listeners. Listeners are called in registration order, stopping at the first that reports it
 * handled the event. Listeners are kept without duplicates in a list created in onCreate, so
 * adding one needs onCreate to have run. The class also exposes the app's files directory path,
 * and the static getter reaches it through the link's activity.
 */
package afw.external.unityandroid.activity;

import afw.external.unityandroid.AFW_UnityLink;
import afw.external.unityandroid.interfaces.AFW_IActivityEventListener;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class AFW_UnityActivity extends AbstractUnityActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Registration order decides which listener gets the first chance at each result.
	 */
	private ArrayList<AFW_IActivityEventListener> _eventRecievers = null;

	public Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_eventRecievers = new ArrayList<AFW_IActivityEventListener>();
		Log.d("DEBUG", "AFW_UnityActivity onCreate");
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int len = _eventRecievers.size();
		for (int i = 0; i < len; ++i) {
			// The first listener returning true consumes the result, and super is then skipped.
			boolean ret = _eventRecievers.get(i).handleActivityResult(requestCode, resultCode, data);
			if (ret == true) {
				return;
			}
		}

		// ここへ到達した場合は処理が見つかっていない
		super.onActivityResult(requestCode, resultCode, data);

	}

	public void addActivityListener(AFW_IActivityEventListener listener) {
		// indexOf compares with equals, so registering the same listener twice has no effect.
		if (_eventRecievers.indexOf(listener) == -1) {
			_eventRecievers.add(listener);
		}
	}

	public void removeActivityListener(AFW_IActivityEventListener listener) {
		int len = _eventRecievers.size();
		for (int i = 0; i < len; ++i) {
			AFW_IActivityEventListener rec = _eventRecievers.get(i);
			// Matches by identity and removes only the first occurrence.
			if (rec == listener) {
				_eventRecievers.remove(i);
				break;
			}
		}
	}

	/**
	 * permission callback
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean ret = false;
		int len = _eventRecievers.size();
		// Unlike onActivityResult, there is no call to super when no listener handles the request.
		for (int i = 0; i < len; ++i) {
			ret = _eventRecievers.get(i).handleRequestPermissions(requestCode, permissions, grantResults);
			if (ret == true) {
				break;
			}
		}
	}

	public String _getFilesDirectory() {
		String ret = "";

		try {

			File file = getApplicationContext().getFilesDir();
			// getCanonicalPath can throw IOException; the absolute path is the fallback.
			ret = file.getCanonicalPath();

		} catch (Exception ex) {

			File file = getApplicationContext().getFilesDir();
			ret = file.getAbsolutePath();

		}

		return ret;
	}

	public static String getFilesDirectory() {
		// The cast requires AFW_UnityLink.getActivity() to return an AFW_UnityActivity.
		AFW_UnityActivity acitivity = (AFW_UnityActivity) AFW_UnityLink.getActivity();
		return acitivity._getFilesDirectory();
	}
}
