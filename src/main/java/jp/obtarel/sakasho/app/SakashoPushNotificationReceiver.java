package jp.obtarel.sakasho.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;

/**
 * Shows a pushed message as a notification: the title from the extra "message_title", the text
 * from "message", the large icon from the drawable named by "large_icon_name", the app's icon as
 * the small icon, on the channel named by the string resource default_notification_channel_id.
 */
public class SakashoPushNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = res.getString(res.getIdentifier("default_notification_channel_id", "string", pkg));
			manager.createNotificationChannel(new NotificationChannel(channelId,
					context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(intent.getStringExtra("message_title"))
				.setContentText(intent.getStringExtra("message"))
				.setAutoCancel(true);
		String largeIconName = intent.getStringExtra("large_icon_name");
		int largeIcon = largeIconName == null ? 0 : res.getIdentifier(largeIconName, "drawable", pkg);
		if (largeIcon != 0) {
			builder.setLargeIcon(BitmapFactory.decodeResource(res, largeIcon));
		}
		manager.notify((int) System.currentTimeMillis(), builder.build());
	}
}
