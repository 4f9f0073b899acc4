/*
 * Routes JSON-encoded messages between Unity and Android Java. Unity calls the static
 * unity2JavaEvent with a string. The string is parsed into a link object and handed to the module
 * registered under its module id, through a lazily created shared instance. The module's result,
 * or a NONE/NONE fallback, goes back as a string. The other direction goes through
 * UnitySendMessage to a fixed game object and method, and getActivity falls back to Unity's
 * current activity when none was set.
 */
package afw.external.unityandroid;

import afw.external.unityandroid.modules.AFW_CoreModule;
import afw.external.unityandroid.modules.AFW_LinkModule;
import afw.external.unityandroid.modules.AFW_SocialModule;
import afw.external.unityandroid.modules.AFW_StoreModule;
import afw.external.unityandroid.modules.AFW_SystemModule;
import afw.external.unityandroid.object.AFW_LinkObject;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Unityイベントリンク
 * 
 */
public class AFW_UnityLink {

	/**
	 * Created on the first getInstance call and reused for every later dispatch.
	 */
	private static AFW_UnityLink _sharedAfwUnityLinkInstance = null;
	private static Activity _currentActivity = null;

	/**
	 * Keyed by each module's getId, so a module added with an existing id replaces the earlier
	 * one.
	 */
	private HashMap<String, AFW_LinkModule> _eventModules = null;

	/**
	 * コンストラクタ
	 */
	public AFW_UnityLink() {
		_eventModules = new HashMap<String, AFW_LinkModule>();

		/** Core */
		AFW_LinkModule coreModule = new AFW_CoreModule();
		this.addModule(coreModule);
		/** System */

		AFW_LinkModule systemModule = new AFW_SystemModule();
		this.addModule(systemModule);

		// The social module registers itself as a listener on getActivity() during construction,
		// so that activity should be in place before the first getInstance call.
		AFW_LinkModule socialModule = new AFW_SocialModule();
		this.addModule(socialModule);

		AFW_LinkModule storeModule = new AFW_StoreModule();
		this.addModule(storeModule);
	}

	/**
	 * Activityをセット
	 * 
	 * @param activity
	 */
	public static void setActivity(Activity activity) {
		_currentActivity = activity;
	}

	/**
	 * Activityを取得
	 * 
	 * @return Activity
	 */
	public static Activity getActivity() {
		// An explicitly set activity wins; with none set, Unity's current activity is returned.
		return (_currentActivity == null) ? UnityPlayer.currentActivity : _currentActivity;
	}

	/**
	 * Unity側にイベントを送る
	 * 
	 * @param params
	 *            パラメータ
	 */
	public static void java2UnityEvent(String params) {
		final String STR_TARGET = "Afw.Unity.Native.AFW_NativeLink";
		final String STR_METHOD = "Unity2NativeEventCallback";
		// The whole payload reaches Unity as the single string argument of that method.
		UnityPlayer.UnitySendMessage(STR_TARGET, STR_METHOD, params);
	}

	/**
	 * Unity -> Java イベントを受け取る
	 * 
	 * @param params
	 *            パラメータ
	 * @return String リザルト
	 */
	public static String unity2JavaEvent(String params) {
		// Null here when parsing fails; the instance method turns that into the fallback result.
		AFW_LinkObject paramObj = createLinkObject(params);
		AFW_LinkObject resultObj = getInstance().unity2JavaEvent(paramObj);
		return resultObj.toString();
	}

	/**
	 * AFW_LinkObjectを作成
	 */
	public static AFW_LinkObject createLinkObject(String params) {
		AFW_LinkObject object = null;
		// A JSONException is swallowed, so malformed input yields null rather than an exception.
		try {
			object = new AFW_LinkObject(params);
		} catch (JSONException e) {
		}
		return object;
	}

	/**
	 * AFW_LinkObjectを作成
	 */
	public static AFW_LinkObject createResultObject(String moduleId, String command) {
		AFW_LinkObject object = null;
		try {
			object = new AFW_LinkObject(moduleId, command);
			// Results start as SUCCESS, and module handlers overwrite this with ERROR on failure.
			object.setResult("SUCCESS");
		} catch (JSONException e) {
			object = null;
		}
		return object;
	}

	/**
	 * インスタンスを取得
	 * 
	 * @return AFW_UnityLink
	 */
	public static AFW_UnityLink getInstance() {
		if (_sharedAfwUnityLinkInstance == null) {
			_sharedAfwUnityLinkInstance = new AFW_UnityLink();
		}

		return _sharedAfwUnityLinkInstance;
	}

	/**
	 * モジュールを登録
	 * 
	 * @param classname
	 *            モジュールのクラス名
	 * @return true=成功
	 */
	public boolean addModule(String classname) {
		boolean ret = true;
		try {
			// Reflection needs a loadable class with an accessible no-argument constructor that
			// extends AFW_LinkModule; otherwise the caught exceptions return false.
			Class<?> cls = Class.forName(classname);
			AFW_LinkModule mod = (AFW_LinkModule) (cls.newInstance());

			addModule(mod);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * モジュールを登録
	 * 
	 * @param module
	 *            モジュール
	 */
	public void addModule(AFW_LinkModule module) {
		if (module != null) {
			// Null modules are ignored.
			_eventModules.put(module.getId(), module);
		}
	}

	/**
	 * モジュールを解除
	 * 
	 * @param id
	 *            ID
	 */
	public void removeModule(String id) {
		_eventModules.remove(id);
	}

	/**
	 * モジュールを取得
	 * 
	 * @param id
	 *            ID
	 */
	public AFW_LinkModule getModule(String id) {
		AFW_LinkModule module = null;
		if (_eventModules.containsKey(id)) {
			module = _eventModules.get(id);
		}
		return module;
	}

	/**
	 * Unity -> Java イベントを受け取る
	 * 
	 * @param params
	 *            パラメータ
	 * @return AFW_LinkObject リザルト
	 */
	public AFW_LinkObject unity2JavaEvent(AFW_LinkObject params) {
		AFW_LinkObject ret = null;
		// An empty module id is treated like a missing target.
		if (params != null && !params.getModuleId().equals("")) {
			AFW_LinkModule module = getModule(params.getModuleId());
			if (module != null) {
				ret = module.recievedMessage(params);
			}
		}
		// Unknown module ids and modules that return null both end up with a NONE/NONE SUCCESS
		// object.
		if (ret == null) {
			ret = AFW_UnityLink.createResultObject("NONE", "NONE");
		}
		return ret;
	}
}
