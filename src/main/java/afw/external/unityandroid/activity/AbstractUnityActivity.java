/*
 * Subclass of Unity's player activity that only adds a debug log after the standard creation.
 */
package afw.external.unityandroid.activity;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class AbstractUnityActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("DEBUG", "AbstractUnityActivity onCreate");
	}
}
