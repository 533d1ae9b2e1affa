/*
 * Posts the notification when its broadcast arrives: the title is the app name, the text is the
 * intent's content extra, and a tap opens the package's launch activity. The key extra is the
 * notification tag with id 0, so a later notification with the same key replaces the earlier one,
 * and auto-cancel clears it once it is tapped.
 */
package com.vector.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Fired by the alarm that BasePlatform.scheduleNewNotification sets: posts one notification per
 * key, showing the intent's content, that opens the app when tapped.
 */
public class NotificationReceiver extends BroadcastReceiver
{
	private static final String CHANNEL_ID = "game_notifications";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = BasePlatform.getApplicationName(context);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Channels exist only from Android O on; creating one again with the same id is
			// allowed, so it is done on every receive.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		builder.setSmallIcon(context.getApplicationInfo().icon)
			.setContentTitle(title)
			.setContentText(intent.getStringExtra("content"))
			.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT))
			.setAutoCancel(true);
		manager.notify(intent.getStringExtra("key"), 0, builder.build());
	}
}
