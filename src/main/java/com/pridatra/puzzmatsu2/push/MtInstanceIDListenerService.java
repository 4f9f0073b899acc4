/*
 * Restarts token registration when Google reports that the app's instance ID credentials have
 * changed.
 */
package com.pridatra.puzzmatsu2.push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * googleサーバー側でアプリインストール識別情報（通知IDなど）の変更を検知し登録サービスを起動
 */
public class MtInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * googleサーバー側でインストール識別情報の変更を検知するメソッド
     */
    @Override
    public void onTokenRefresh() {
        // The refresh work runs in MtRegistrationIntentService, on that service's worker thread.
        Intent intent = new Intent(this, MtRegistrationIntentService.class);
        startService(intent);
    }

}
