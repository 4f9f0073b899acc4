/*
 * Module registered under "CORE" that answers Unity commands. Its one command, ADD_MODULE, reads a
 * comma-separated list of class names. It registers each class as a new module at runtime through
 * the shared link instance.
 */
package afw.external.unityandroid.modules;

import afw.external.unityandroid.AFW_UnityLink;
import afw.external.unityandroid.object.AFW_LinkObject;

import org.json.JSONException;

public class AFW_CoreModule extends AFW_LinkModule {

	/**
	 * コンストラクタ
	 */
	public AFW_CoreModule() {
		super("CORE");
	}

	/**
	 * メッセージ送信
	 * 
	 * @param params
	 *            パラメータ
	 * @return 実行結果
	 */
	public AFW_LinkObject sendMessage(AFW_LinkObject params) {
		return null;
	}

	/**
	 * テストメッセージ受信
	 * 
	 * @param params
	 *            パラメータ
	 * @return 実行結果
	 */
	public AFW_LinkObject recievedMessage(AFW_LinkObject params) {
		AFW_LinkObject ret = super.recievedMessage(params);
		// The base result is discarded; the reply starts as SUCCESS with the request's module id
		// and command, and unknown commands return it unchanged.
		ret = AFW_UnityLink.createResultObject(params.getModuleId(), params.getCommand());

		switch (params.getCommand()) {
		case "ADD_MODULE":
			addModule(params, ret);
			break;
		}
		return ret;
	}

	/**
	 * モジュール追加
	 * 
	 * @param params
	 *            パラメータ
	 * @param result
	 *            戻り値
	 */
	public void addModule(AFW_LinkObject params, AFW_LinkObject result) {
		try {
			String classname = params.getString("classname");
			// Spaces are stripped before splitting, so "a.B, c.D" becomes ["a.B", "c.D"].
			String[] classnames = classname.replace(" ", "").split(",");
			int len = classnames.length;
			for (int i = 0; i < len; ++i) {
				boolean res = AFW_UnityLink.getInstance().addModule(classnames[i]);
				// A failed class marks the result ERROR but the loop continues, so the remaining
				// classes are still registered.
				if (res == false) {
					result.setResult("ERROR");
				}
			}
		} catch (JSONException e) {
			// Reached when the "classname" key is absent.
			result.setResult("ERROR");
		}
	}
}
