/*
 * Handles push broadcasts only while the main activity is not active. The intent is tagged with an
 * icon name and handed to the Sakasho push receiver.
 */
package jp.co.quavilix.xeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.obtarel.sakasho.app.SakashoPushNotificationReceiver;

// プッシュ通知用(Sakashoによる処理)
public class RemoteNotification extends BroadcastReceiver
{
	SakashoPushNotificationReceiver mSakashoReceiver = new SakashoPushNotificationReceiver();

	/**
	 * Broadcasts that arrive while OverrideUnityPlayerNativeActivity reports active are dropped
	 * entirely, so the Sakasho receiver never sees them.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		// アクティビティが立ち上がっている状態では何もしない
		if( OverrideUnityPlayerNativeActivity.isActive() ) {return;}

		// 通知アイコンを設定
		intent.putExtra("large_icon_name", "my_app_icon");
		// The "large_icon_name" extra was added just before this call, so the delegate receives it
		// along with the original extras.
		mSakashoReceiver.onReceive(context,intent);
	}
}
