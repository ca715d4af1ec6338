package jp.co.zenvanex.nativetask.NativePlugin;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

class NativePluginClosure4x1 implements View.OnSystemUiVisibilityChangeListener {

	// Created by the status bar task; the listener does not need it
	NativePluginClosure4x1(Runnable outer) {
	}

	public void onSystemUiVisibilityChange(int visibility) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				Handler mainThreadHandler = new Handler(Looper.getMainLooper());
				mainThreadHandler.post(new Runnable() {
					public void run() {
						// hide the status bar and the navigation bar again
						UnityPlayer.currentActivity.getWindow().getDecorView()
								.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					}
				});
			}
		}, 1000);
	}

}
