/*
 * Module "SOCIAL" that handles the SHARE command. It builds an ACTION_SEND intent from the
 * message, url and image path, targeting the Twitter package for type 1. It launches a chooser
 * under REQ_CODE_SHARE and stores the result object under the command. The activity-result
 * callback later completes it with SUCCESS or sends ERROR with reason NO_POST. A launch failure
 * posts NO_ACTIVITY after 500 ms, and _command holds the latest command, so only one share is
 * tracked at a time.
 */
package afw.external.unityandroid.modules;

import afw.external.unityandroid.AFW_UnityLink;
import afw.external.unityandroid.Afw;
import afw.external.unityandroid.activity.AFW_UnityActivity;
import afw.external.unityandroid.object.AFW_LinkObject;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.json.JSONException;

/**
 * シェアモジュール
 * 
 */
public class AFW_SocialModule extends AFW_LinkModule {

	public static final String MOD_NAME = "SOCIAL";

	public static final String CMD_SHARE = "SHARE";

	/** 共有タイプ：すべて */
	public static final int SERVICE_TYPE_ALL = 0;
	/** 共有タイプ：Twitter */
	public static final int SERVICE_TYPE_TWITTER = 1;

	public static final int REQ_CODE_SHARE = 900001;

	private AFW_SocialModule _self;

	private int _serviceType = -1;
	/**
	 * The latest command received; callbacks use it as the key to find the stored result, and each
	 * new message overwrites it.
	 */
	private String _command = "";

	/**
	 * コンストラクタ
	 */
	public AFW_SocialModule() {
		super(MOD_NAME);

		// If no activity is available the module never registers, and share results then never
		// reach it.
		AFW_UnityActivity acitivity = (AFW_UnityActivity) AFW_UnityLink.getActivity();
		if (acitivity != null) {
			acitivity.addActivityListener(this);
		}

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
		ret = AFW_UnityLink.createResultObject(params.getModuleId(), params.getCommand());

		// Recorded before dispatch so later callbacks can look up the result stored under this
		// command.
		_command = params.getCommand();
		switch (params.getCommand()) {
		case CMD_SHARE:
			_share(params, ret);
			break;
		}
		return ret;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Returning true claims request code 900001 so later listeners do not see it.
		case REQ_CODE_SHARE: {
			_shareCallback(resultCode, data);
			return true;
		}
		}

		return false;
	}

	/**
	 * シェア
	 * 
	 * @param params
	 * @param result
	 */
	public void _share(AFW_LinkObject params, AFW_LinkObject result) {
		int type = 0;
		String message = "";
		String url = "";
		String textureUrl = "";
		String packgeName = "";

		// All four keys are required; a missing one ends the share without launching anything or
		// storing a result.
		try {
			type = params.getInt("type");
			message = params.getString("message");
			url = params.getString("url");
			textureUrl = params.getString("textureUrl");
		} catch (JSONException e) {
			return;
		}

		AFW_UnityActivity activity = (AFW_UnityActivity) AFW_UnityLink.getActivity();

		// Type values other than 0 and 1 leave the package empty and behave like SERVICE_TYPE_ALL.
		switch (type) {
		case SERVICE_TYPE_ALL:
			packgeName = "";
			break;
		case SERVICE_TYPE_TWITTER:
			packgeName = "com.twitter.android";
			break;
		}
		try {

			Intent it = new Intent();
			it.setAction(Intent.ACTION_SEND);
			// Any non-empty image path switches the MIME type to image/png.
			String content = (textureUrl.isEmpty()) ? "text/plain" : "image/png";
			it.setType(content);

			// パッケージの指定
			if (!packgeName.isEmpty())
				it.setPackage(packgeName);

			// 本文
			if (!url.isEmpty())
				message += "\t" + url;
			// The url is appended after a tab, so message "Hi" with url "U" sends "Hi\tU".
			if (!message.isEmpty())
				it.putExtra(Intent.EXTRA_TEXT, message);

			// 画像の追加
			if (!textureUrl.isEmpty()) {
				File f = new File(textureUrl);
				// A file URI is built straight from the given path.
				Uri uri = Uri.fromFile(f);
				it.putExtra(Intent.EXTRA_STREAM, uri);
			}

			// The chooser has an empty title, and the original intent is also passed as an initial
			// intent.
			Intent escapeIntent = Intent.createChooser(it, "");
			// インテント
			escapeIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, it);

			activity.startActivityForResult(escapeIntent, REQ_CODE_SHARE);
		} catch (ActivityNotFoundException e) {
			// This share has not stored a result yet, so _postError only sends if an earlier share
			// left an object under the same command.
			Afw.callWaitForSeconds(new Runnable() {
				@Override
				public void run() {
					_postError(_command, "NO_ACTIVITY", "");
				}
			}, 500);
			return;
		}
		// Stored only after a successful launch, so _shareCallback can find it.
		addLinkObject(params.getCommand(), result);
	}

	private void _shareCallback(int resultCode, Intent data) {
		// Null data counts as no post even when the result code is OK.
		if (data == null) {
			_postError(_command, "NO_POST", "");
		} else {
			// Result codes other than OK and CANCELED fall through to SUCCESS.
			switch (resultCode) {
			case Activity.RESULT_OK:
				break;
			case Activity.RESULT_CANCELED:
				_postError(_command, "NO_POST", "");
				return;
			}

			AFW_LinkObject result = getLinkObject(_command);
			result.setResult("SUCCESS");

			_notify(result);
		}
	}
}
