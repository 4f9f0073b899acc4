/*
 * Turns each incoming GCM message into a system notification. The "message" and "tag" fields are
 * read from the payload and passed to sendNotification. That method resolves the icons and app
 * name by resource name, builds an expandable big-text notification, and points its tap at
 * PuzzmatsuActivity.
 */
package com.pridatra.puzzmatsu2.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.pridatra.puzzmatsu2.PuzzmatsuActivity;
import com.google.android.gms.gcm.GcmListenerService;

/**
 * GCM（Google Cloud Messaging）からメッセージが届いた際に呼び出される
 */
public class MtGcmListenerService extends GcmListenerService {

    /**
     * メッセージの受信
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        // メッセージとタグを取り出す
        String message = data.getString("message");
        // The tag becomes the notification tag. Messages sharing a tag, including ones with no
        // tag, replace each other on screen.
        String tag = data.getString("tag");

        sendNotification(message,tag);

    }

    /**
     * Notificationの送信
     */
    private void sendNotification(String message,String tag) {

        // 通知タップ時に起動するActivity（上に積まれたActivityはクリア）
        Intent intent = new Intent(this, PuzzmatsuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // アプリのアイコンを取得
        int iconId = getResources().getIdentifier("push_icon", "drawable", getPackageName());

		//ラージアイコン作成
    	int largeIconId = getResources().getIdentifier("push_icon_large", "drawable", getPackageName());
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), largeIconId);
        
        // The app name is both the collapsed title and the big-text title, and it prefixes the
        // ticker as "name:message".
        String appname = getResources().getString(
        		getResources().getIdentifier("app_name", "string", getPackageName()));

        // PendingIntentを生成
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 音
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        
        // builder初期化
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
            .setContentTitle(appname)
            .setSmallIcon(iconId)
    		.setLargeIcon(bmp)
    		.setContentText(message)
            .setTicker(appname + ":" + message)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);
       
        // BigText形式で作成
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        // The expanded view shows the whole message, which the collapsed single line may cut
        // short.
        bigTextStyle.bigText(message); 
        bigTextStyle.setBigContentTitle(appname);
        bigTextStyle.setSummaryText("");
        
        //Notificationの送信
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is always 0, so the tag alone decides whether this notification replaces an
        // earlier one.
        manager.notify(tag, 0, bigTextStyle.build());
       
    }

}
