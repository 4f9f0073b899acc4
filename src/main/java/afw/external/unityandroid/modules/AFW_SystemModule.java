/*
 * Answers system queries from Unity: the app's version name, a root check, the free bytes at a
 * path, and runtime permission requests. Most commands fill the returned result at once.
 * REQUEST_PERMISSION registers its result under the command name and completes later through
 * _requestPermissionCallback. That happens from handleRequestPermissions after the system dialog,
 * or from a callback 500 ms later on the main looper when the permission was already granted;
 * either way the callback adds "grant" and notifies.
 */
package afw.external.unityandroid.modules;

import afw.external.unityandroid.AFW_UnityLink;
import afw.external.unityandroid.activity.AFW_UnityActivity;
import afw.external.unityandroid.object.AFW_LinkObject;
import afw.external.unityandroid.utils.AFW_File;
import afw.external.unityandroid.utils.AFW_RequestCode;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;

public class AFW_SystemModule extends AFW_LinkModule
{
	/**
	 * Maps integer permission codes sent from Unity to manifest permission names; 0 is the only
	 * code defined.
	 */
	public static final class Permission
	{
		public static final int READ_EXTERNAL_STORAGE = 0;
		
		public static String getManifestString(int permission)
		{
			switch(permission)
			{
			case READ_EXTERNAL_STORAGE: return Manifest.permission.READ_EXTERNAL_STORAGE;
			}
			// An unknown code yields "NONE", which is still passed on to the permission check.
			return "NONE";
		}
	}
	
	// Constants
	public static final String MOD_NAME = "SYSTEM";
	public static final String CMD_GET_VERSION_NAME = "GET_VERSION_NAME";
	public static final String CMD_CHECK_CUSTOM_DEVICE = "CHECK_CUSTOM_DEVICE";
	public static final String CMD_GET_FREE_BYTES = "GET_FREE_BYTES";
	public static final String CMD_REQ_PERMISSION = "REQUEST_PERMISSION";
	
	// Constructor
	public AFW_SystemModule()
	{
		super(MOD_NAME);

		AFW_UnityActivity unityActivity = (AFW_UnityActivity)(AFW_UnityLink.getActivity());
		if(unityActivity != null)
		{
			unityActivity.addActivityListener(this);
		}
	}

	// AFW_LinkModule
	public AFW_LinkObject sendMessage(AFW_LinkObject message)
	{
		return null;
	}

	public AFW_LinkObject recievedMessage(AFW_LinkObject message)
	{
		super.recievedMessage(message);
		
		AFW_LinkObject result = AFW_UnityLink.createResultObject(message.getModuleId(), message.getCommand());

		// An unknown command matches no case and returns the result untouched.
		switch(message.getCommand())
		{
		case CMD_GET_VERSION_NAME:
			_getVersionName(message, result);
			break;
		case CMD_CHECK_CUSTOM_DEVICE:
			checkCustomDevice(message, result);
			break;
		case CMD_GET_FREE_BYTES:
			getFreeBytes(message, result);
			break;
		case CMD_REQ_PERMISSION:
			requestPermission(message, result);
			break;
		}
		
		return result;
	}

	public boolean handleRequestPermissions(int requestCode, String[] permission, int[] grantResult)
	{
		boolean done = false;
		
		// Any other request code returns false, leaving it to other listeners.
		if(requestCode == AFW_RequestCode.CHECK_PERMISSION)
		{
			// Only the first entry is read, since each request asks for one permission. An interrupted
			// request brings empty arrays and is answered as denied.
			_requestPermissionCallback(permission.length > 0 ? permission[0] : "",
					grantResult.length > 0 ? grantResult[0] : PackageManager.PERMISSION_DENIED);
			done = true;
		}
		
		return done;
	}
	
	private void _getVersionName(AFW_LinkObject message, AFW_LinkObject result)
	{
		Log.d("DEBUG", "AFW_SystemModule::_getVersionName()");
		
		try
		{
			Activity activity = AFW_UnityLink.getActivity();
			PackageManager packageManger = activity.getPackageManager(); 

			// Flag 0 asks for no extra package details; a missing package or a JSON failure marks
			// the result ERROR.
			PackageInfo pckInfo = packageManger.getPackageInfo(activity.getPackageName(), 0); 
			String versionName = pckInfo.versionName;
			
			result.put("version_name", versionName);
		}
		catch (PackageManager.NameNotFoundException | JSONException e)
		{
			result.setResult("ERROR");
		}
	}
	
	// 許可済みなら1、許可をリクエストした場合は0を返す
	public static int requestPermission(String permission)
	{
		// When this returns 0, the answer comes later through handleRequestPermissions with
		// CHECK_PERMISSION.
		int done = 0;
		
		int permissionCheck = ContextCompat.checkSelfPermission(AFW_UnityLink.getActivity(), permission);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(AFW_UnityLink.getActivity(), 
					new String[]{ permission }, AFW_RequestCode.CHECK_PERMISSION);
			
		}
		else
		{
			done = 1;
		}
		
		return done;
	}

	public void checkCustomDevice(AFW_LinkObject message, AFW_LinkObject result)
	{
		String isRooted = "";
		
		try
		{
			// 1. Runtime
			
			Process process = null;
			// Being able to start "su" counts as rooted; the process is destroyed at once and its
			// output is never read.
			process = Runtime.getRuntime().exec("su");
			process.destroy();
			
			isRooted = "YES";
		}
		catch(IOException e)
		{
			// 2. rootユーザ判定
			PackageManager pm = AFW_UnityLink.getActivity().getPackageManager();  
			try   
			{   
				// Runs only when starting "su" threw IOException; finding either of the two
				// packages counts as rooted.
				pm.getApplicationInfo("com.noshufou.android.su", 0);   
				isRooted = "YES";
			}  
			catch (PackageManager.NameNotFoundException e2)   
			{
				try   
				{   
					pm.getApplicationInfo("eu.chainfire.supersu", 0);   
					isRooted = "YES";
				}  
				catch (PackageManager.NameNotFoundException e3)   
				{
					// Neither check found anything, so the result is "NO".
					isRooted = "NO";
				}
			} 
		}

		try
		{

			result.put("is_rooted", isRooted);
		}
		catch(JSONException e)
		{
			result.setResult("ERROR");
		}
	}

	public void getFreeBytes(AFW_LinkObject message, AFW_LinkObject result)
	{
		Log.d("DEBUG", "AFW_SystemModule::getFreeBytes()");
		
		try
		{
			String path = message.getString("path");
			long bytes = AFW_File.getFreeBytes(path);
			
			// Sent as a decimal string, for example 1048576 becomes "1048576"; a missing path
			// marks the result ERROR.
			result.put("free_bytes", String.valueOf(bytes));
		}
		catch(JSONException e)
		{
			result.setResult("ERROR");
		}
	}

	public void requestPermission(AFW_LinkObject message, AFW_LinkObject result)
	{
		Log.d("DEBUG", "AFW_SystemModule::requestPermission()");
		
		// Registered first so that _requestPermissionCallback can find it, whichever path
		// completes the request.
		addLinkObject(CMD_REQ_PERMISSION, result);
		
		try
		{
			int permission = message.getInt("permission");
			// The requested code is echoed back in the result.
			result.put("permission", permission);
			
			final String permissionStr = Permission.getManifestString(permission);
			// The permission is already granted, so no dialog appears; the callback reports a
			// grant of 1 after 500 ms on the main looper.
			if(requestPermission(permissionStr) != 0)
			{
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						_requestPermissionCallback(permissionStr, 1);
					}
				}, 500);
			}
		}
		catch(JSONException e)
		{
			result.setResult("ERROR");
		}
	}
	
	private void _requestPermissionCallback(String permission, int grantResult)
	{
		AFW_LinkObject result = getLinkObject(CMD_REQ_PERMISSION);
		// Nothing is registered under the command, so an error with empty fields is posted
		// instead.
		if(result == null)
		{
			_postError(CMD_REQ_PERMISSION, "", "");
		}
		else
		{
			try
			{
				// A JSON failure here posts "JSON error" instead of notifying.
				result.put("grant", grantResult);
				
				_notify(result);
			}
			catch(JSONException e)
			{
				_postError(CMD_REQ_PERMISSION, "", "JSON error");
			}
		}
	}
}
