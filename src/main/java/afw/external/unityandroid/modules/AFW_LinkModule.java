/*
 * Base class for link modules: it holds the id the link uses for routing, plus default handlers
 * that return null or false. Subclasses keep pending result objects keyed by command so
 * asynchronous outcomes can be completed later. Those objects are sent to Unity through _notify,
 * and _postError fills a stored object with ERROR fields before sending. As an activity listener
 * it handles nothing by default.
 */
package afw.external.unityandroid.modules;

import afw.external.unityandroid.AFW_UnityLink;
import afw.external.unityandroid.interfaces.AFW_IActivityEventListener;
import afw.external.unityandroid.object.AFW_LinkObject;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class AFW_LinkModule implements AFW_IActivityEventListener {

	protected String _uId = "";

	protected AFW_LinkModule _self;

	/**
	 * One pending result per key; storing under an existing key replaces the earlier object.
	 */
	private HashMap<String, AFW_LinkObject> _linkObjects;

	/**
	 * コンストラクタ
	 */
	public AFW_LinkModule(String id) {
		_uId = id;

		_self = this;
		_linkObjects = new HashMap<String, AFW_LinkObject>();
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
		// A null return makes the link answer with its NONE/NONE fallback.
		return null;
	}

	/**
	 * ID取得
	 * 
	 * @return ID
	 */
	public String getId() {
		return _uId;
	}

	/**
	 * IDが該当するか?
	 * 
	 * @param id
	 *            ID
	 * @return true=該当
	 */
	public boolean isMatchId(String id) {
		return _uId.equals(id);
	}

	/**
	 * Unity側に通知
	 * 
	 * @param param
	 *            パラメータ
	 */
	protected void _notify(AFW_LinkObject param) {
		// Serialized with toString and passed to Unity's fixed callback.
		AFW_UnityLink.java2UnityEvent(param.toString());
	}

	/**
	 * LinkObjectを保持
	 */
	protected void addLinkObject(String key, AFW_LinkObject param) {
		_linkObjects.put(key, param);
	}

	/**
	 * LinkObjectを取得
	 */
	protected AFW_LinkObject getLinkObject(String key) {
		return _linkObjects.get(key);
	}

	/**
	 * 少し待ってから_notify
	 */
	protected void _delayCall(AFW_LinkObject param) {
		final AFW_LinkObject data = param;

		// Posts to the main thread and sends after 500 ms.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				_self._notify(data);
			}
		}, 500);
	}

	/**
	 * 処理中にエラーがあった場合
	 */
	protected void _postError(String command, String reason, String message) {
		AFW_LinkObject result = getLinkObject(command);

		// Nothing is sent when no result object was stored under the command.
		if (result != null) {
			result.setResult("ERROR");
			result.setReason(reason);
			result.setMessage(message);

			_notify(result);
		}
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		// Returning false lets the activity offer the result to the next listener.
		return false;
	}

	@Override
	public boolean handleRequestPermissions(int requestCode, String[] permissions, int[] grantResults) {

		return false;
	}
}
