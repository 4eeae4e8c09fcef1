package jp.co.quavilix.xeapp;

import android.content.Intent;

import com.unity3d.player.UnityPlayerNativeActivity;

import unnamed.BillingApi;

// ゲームのアクティビティ(前面にいる間はアクティブ)
public class OverrideUnityPlayerNativeActivity extends UnityPlayerNativeActivity
{
	private static boolean sActive = false;

	public static boolean isActive()
	{
		return sActive;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		sActive = true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		sActive = false;
	}

	// The store purchase flow starts from this activity, so its result is passed on.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		BillingApi.handleActivityResult(requestCode, resultCode, data);
	}
}
