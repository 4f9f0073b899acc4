/*
 * Fetches a GCM token for this install on the IntentService worker thread. It then hands the token
 * to the running PuzzmatsuActivity, found through AFW_UnityLink.
 */
package com.pridatra.puzzmatsu2.push;

import afw.external.unityandroid.AFW_UnityLink;

import android.app.IntentService;
import android.content.Intent;

import com.pridatra.puzzmatsu2.PuzzmatsuActivity;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class MtRegistrationIntentService extends IntentService {

    // サービス名
    private static final String TAG = "RegistrationIntentService";

    /**
     * コンストラクタ
     */
    public MtRegistrationIntentService() {
        // The name passed to super is used to label the IntentService's worker thread.
        super(TAG);
    }
    
    @Override
    public void onCreate(){
    	super.onCreate();
    	
    }


    /**
     * 通知IDを取得して登録する
     */
    @Override
    protected void onHandleIntent(Intent intent) {


        try {

            // sender idから端末毎の通知IDを生成
            String sender = "YOUR_GCM_SENDER_ID";
        	String scope = "GCM";
        	InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            // The token is requested for the sender string and the "GCM" scope. This is a blocking
            // network call, which is why it runs in onHandleIntent.
            String token = instanceID.getToken(sender, scope,null);

            sendRegistrationToServer(token);

        } catch (IOException e) {
        }
    }

    /**
     * 通知IDをActivityへ渡す
     */
    private void sendRegistrationToServer(String token) {
    	// The cast requires that the activity AFW_UnityLink returns is a PuzzmatsuActivity.
    	// RequestNotificationReturnInstance is called on the worker thread, not the UI thread.
    	PuzzmatsuActivity matsuAct = (PuzzmatsuActivity)AFW_UnityLink.getActivity();
		matsuAct.RequestNotificationReturnInstance(token);
    }

}
