/*
 * Posts a local notification from an alarm broadcast, but only while PuzzmatsuApplication reports
 * the app as not active. The title, text, small icon and notification id are read from the
 * broadcast's extras. Tapping the notification reopens PuzzmatsuActivity.
 */
package com.pridatra.puzzmatsu2.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.NotificationCompat;

import com.pridatra.puzzmatsu2.PuzzmatsuActivity;
import com.pridatra.puzzmatsu2.PuzzmatsuApplication;

public class MtAlarmBroadcastReceiver extends BroadcastReceiver {

	Context context;

	@Override
	public void onReceive(Context context, Intent intent) {

    	if(PuzzmatsuApplication.isActive() == false){

			this.context = context;
			Intent intentwork = new Intent(context,PuzzmatsuActivity.class);
			intentwork.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
			// PendingIntent, and each new post updates its Intent.
			PendingIntent pi = PendingIntent.getActivity(context, 0, intentwork, PendingIntent.FLAG_UPDATE_CURRENT);

    		String message = intent.getStringExtra("MESSAGE");
    		String appname = intent.getStringExtra("APPNAME");
    		// APPNAMEID becomes the notification id, defaulting to 0. A later alarm with the same
    		// id replaces the earlier notification instead of adding another.
    		int appnameid = intent.getIntExtra("APPNAMEID", 0);
    		int iconId = intent.getIntExtra("APPICON", 0);

    		String largeIconName = "push_icon_large";
    		// The large icon is looked up by name at runtime. getIdentifier returns 0 if the
    		// drawable is absent from the package.
    		int largeIconId = context.getResources().getIdentifier(largeIconName, "drawable", context.getPackageName());
    		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), largeIconId);

    		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    		Notification notif = new NotificationCompat.Builder(context)
    		    .setContentTitle(appname)
    		    .setSmallIcon(iconId)
    		    .setLargeIcon(bmp)
    		    .setContentText(message)
    		    .setTicker(appname + ":" + message)
    		    .setDefaults(Notification.DEFAULT_ALL)
    		    .setContentIntent(pi)
    		    .setAutoCancel(true)
    		    .setWhen( System.currentTimeMillis() )
    		    .build();
    		
    		nm.notify(appnameid, notif);
    		
    	}
    }

}
