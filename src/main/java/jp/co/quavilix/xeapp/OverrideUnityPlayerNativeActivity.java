package jp.co.quavilix.xeapp;

import com.unity3d.player.UnityPlayerNativeActivity;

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
}
