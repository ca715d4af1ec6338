/*
 * Extends the Unity player activity so that a splash view covers the player until RemoveSplashView
 * is called. It also hides the system bars and, on API 35 and newer, keeps content out of the
 * display cutout. Permission results for request code 0 are reduced to a single all-granted flag
 * and passed to a listener held in a static field that all instances share.
 */
package jp.co.zenvanex.umamusume_activity;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

public class UmamusumeActivity extends UnityPlayerActivity 
{ 
	/**
	 * Set from outside through setRequestPermissionListener and kept for later requests until
	 * replaced.
	 */
	static RequestPermissionListener requestPermissionListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// スプラッシュ表示
		AddSplashView();

		// ステータスバーを常に隠す属性
		mUnityPlayer.setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_FULLSCREEN |
			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			disableDisplayCutoutMode();
		}
	}

	private void disableDisplayCutoutMode() {
		// The cutout attribute exists only from API 28.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;

		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
		getWindow().setAttributes(attributes);
	}

	public static void setRequestPermissionListener(RequestPermissionListener listener)
	{
		requestPermissionListener = listener;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 0 :

				// 中断された場合は結果が空になる
				boolean resultFlg = grantResults.length > 0;

				// A single denial makes the whole result false.
				for (int r : grantResults)
				{
					if (r != PackageManager.PERMISSION_GRANTED)
					{
						resultFlg = false;
						break;
					}
				}

				if (requestPermissionListener != null)
				{
					requestPermissionListener.OnComplete(resultFlg);
				}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	SplashView splashView;

	private void AddSplashView()
	{
		// Stops a second call from adding another splash.
		if (splashView == null)
		{		
			splashView = new SplashView(this);
			mUnityPlayer.addView(splashView);
		}
	}

	public void RemoveSplashView()
	{
		if (splashView != null)
		{
			// Posted to the UI thread because callers may be on another thread, and views may only
			// change on the UI thread.
			runOnUiThread(new Runnable() 
			{
				public void run()
				{
					mUnityPlayer.removeView(splashView);
					splashView = null;
				}
			});
		}
	}
}
