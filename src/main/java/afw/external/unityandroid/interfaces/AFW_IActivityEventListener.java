/*
 * Callbacks for activity results and permission results; returning true tells the activity the
 * event was handled.
 */
package afw.external.unityandroid.interfaces;

import android.content.Intent;

public interface AFW_IActivityEventListener {
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	boolean handleRequestPermissions(int requestCode, String[] permissions, int[] grantResults);
}
