/*
 * Static bridge methods a Unity game calls to reach Android features through
 * UnityPlayer.currentActivity: clipboard, auto-rotate and airplane-mode settings, audio focus, MAC
 * addresses, battery, Wi-Fi and network state, system bars, toasts and runtime permissions. Work
 * that touches views or the clipboard is posted to the main thread, so those methods return before
 * it runs. Static state spans calls: an audio-focus flag pairing RequestAudioFocus with
 * AbandonAudioFocus, and one StringBuilder shared by the MAC helpers.
 */
package jp.co.zenvanex.nativetask.NativePlugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

public class NativePlugin {
	
	// Shared builder reused by the MAC address helpers
	private static StringBuilder mStringBuilder = new StringBuilder();
	
	// 文字列をクリップボードに設定
	public static void SetStringToClipboard(final String copyText) {
		final Activity activity = UnityPlayer.currentActivity;
		
		// currentActivity is read once into a final local, so the posted copy uses the activity
		// current at call time even if that changes before the UI thread runs.
		activity.runOnUiThread(new Runnable(){
			@Override 
			public void run(){				
				ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setPrimaryClip(ClipData.newPlainText("simple text", copyText));
		}});
	}

	// 画面の自動回転設定を取得する(取得できない場合は0)
	public static int GetAccelerometerRotation() {
		Activity activity = UnityPlayer.currentActivity;
		try{
			// The setting is 1 when auto-rotate is on and 0 when off; a missing setting or any
			// other exception also gives 0, so failure reads as off.
			return Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION );
		}catch( Exception e ) {
			return 0;
		}

	}

    // AudioFocusをリクエスト
    private static boolean st_bAudioFocus = false;
    // 取得と放棄で同じリスナーを使う
    private static final OnAudioFocusChangeListener st_audioFocusListener = new OnAudioFocusChangeListener() {
        // Focus changes are ignored, so losing focus to another app leaves st_bAudioFocus true
        // until AbandonAudioFocus runs.
        public void onAudioFocusChange(int focusChange) {
        }
    };
    public static void RequestAudioFocus() {
        if (! st_bAudioFocus) {
            AudioManager audioManager = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(st_audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // Set whatever requestAudioFocus returns, so the flag records that a request was made;
            // repeated calls make no further request.
            st_bAudioFocus = true;
        }
    }

    public static void AbandonAudioFocus() {
        if (st_bAudioFocus) {
            // AudioFocusを放棄
            AudioManager audioManager = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(st_audioFocusListener);
        }
        // Reset outside the check so the flag is false after every call.
        st_bAudioFocus = false;
    }

    /**
     * 指定インターフェース名のMACアドレスを返す
     */
    public static String GetMacAddressByName(String intfname) {
        // Returns null for an unknown name (the exception from using the null interface is
        // caught), for an interface without a hardware address, or on any other error.
        String mac = null;
        try {
            // インターフェース取得
            NetworkInterface intf = NetworkInterface.getByName(intfname);
            
            // インターフェースのMACアドレスを取得
            byte[] lmac = intf.getHardwareAddress();
            if ((lmac != null))
                mac = getMacString(lmac);
        }catch(Exception e) {
        }
        return mac;
    }

    /**
     * 実機のすべてのインターフェースMACアドレスを返す
     */
    public static String GetMacAddress() {
        Map<String, String> map = getMacAddress();
        if (map == null) {
            return null;
        }
        
        // getMacAddress has already finished its getMacString calls, so clearing the shared
        // builder here cannot mix MAC text into this listing.
        mStringBuilder.setLength(0);
        
        // HashMap order is unspecified, and an interface without a hardware address prints as
        // mac:null, one line per interface.
        for (Entry<String, String> en : map.entrySet()) {
            mStringBuilder.append("intf name:" + en.getKey());
            mStringBuilder.append(", mac:" + en.getValue());
            mStringBuilder.append("\n");
        }
        
        return mStringBuilder.toString();
    }

    /**
     * 実機のすべてのインターフェースMACアドレスを返す(see GetMacAddress)
     */
    public static Map<String, String>  getMacAddress() {
        // Interfaces without a hardware address are still listed with a null value; any exception
        // discards partial results and returns null instead of a map.
        Map<String, String> map = new HashMap<String, String>();
        try {
            // インターフェースリスト取得
            List<NetworkInterface> intfList = Collections.list(NetworkInterface.getNetworkInterfaces());
            
            for (NetworkInterface intf : intfList) {
                String intfname = intf.getName();
                if (intfname != null) {
                    // インターフェースのMACアドレスを取得
                    byte[] lmac = intf.getHardwareAddress();
                    if ((lmac != null))
                        map.put(intfname, getMacString(lmac));
                    else
                        map.put(intfname, null);
                }
            }
        }catch(Exception e) {
            map = null;
        }
        return map;
    }

    /**
     * MACアドレス数値テーブルから文字列に変換
     */
    private static String getMacString(byte[] lmac) {
        mStringBuilder.setLength(0);
        for (int i = 0; i < lmac.length; i++) {
            // Each byte becomes two lowercase hex digits with no separator, so bytes 0x0a,0xff
            // give "0aff"; a negative byte such as -1 prints as ff because %x on a Byte uses its
            // unsigned 8-bit value.
            mStringBuilder.append(String.format("%02x", lmac[i]));
        }
        return mStringBuilder.toString();
    }
    
	/**
	 * バッテリーレベル取得
	 * @return バッテリーレベル(取得できない場合は-1)
	 */
	public static int GetBatteryLevel() {
		IntentFilter iFilter = new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED);
		// A null receiver registers nothing and returns the sticky battery intent; level is a raw
		// count measured against that intent's scale extra, and -1 means it was absent.
		Intent batteryStatus = UnityPlayer.currentActivity.registerReceiver(null, iFilter);
		return batteryStatus.getIntExtra("level", -1);
	}
    
	/**
	 * バッテリ状況取得
	 * 
	 * @return BatteryManager.BATTERY_STATUS_* の値(取得できない場合は-1)
	 */
	public static int GetBatteryStatus() {
		IntentFilter iFilter = new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED);
		return UnityPlayer.currentActivity.registerReceiver(null, iFilter)
				.getIntExtra("status", -1);
	}
    
    /**
     * WiFi接続時の電波強度取得(0-4)
     * 
     * @return 無線LAN接続時の電波強度(0-4)
     */
    public static int GetWifiAntenaLevel() {
        WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int rssi = wifiManager.getConnectionInfo().getRssi();

        // Maps RSSI to five buckets, 0 to 4: for example, -100 dBm gives 0, and -55 or stronger
        // gives 4.
        return WifiManager.calculateSignalLevel(rssi, 5);
    }
    
    /**
     * ネットワークの接続状況を取得(0:Offline 1:WiFi 2:Cellular)
     * 
     * @return 現在のネットワークの接続状況(0:Offline 1:WiFi 2:Cellular) 
     */
    public static int GetNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Only a connected network counts; a connected type other than Wi-Fi or mobile, such
            // as Ethernet, falls through to 0 like no connection.
            if ((networkInfo != null) && networkInfo.isConnected()) {
                int type = networkInfo.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    return 1;
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    return 2;
                }
            }
        }
        return 0;
    }
    
    /**
     * 端末が機内モードかどうかを返す
     * 
     * @return true:機内モード / false:通常モード 
     */
    public static boolean IsAirplaneMode() {
        boolean isEnabled = false;
        
        try{
            // Any nonzero value counts as airplane mode on; an unreadable setting reports false.
            isEnabled = (Settings.Global.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) != 0);
        }catch(Exception e) {
            isEnabled = false;
        }
        
        return isEnabled;
    }

    // TODO not support function
    // (only can show statusbar and can not hide it )
    public static void SetOnlyStatusBarMode(boolean _b) {
        NativePlugin.EnableStatusBar();
    }

    public static void EnableStatusBar() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without SYSTEM_UI_FLAG_FULLSCREEN the status bar stays visible while navigation
                // is hidden and reappears only briefly on a swipe; a listener set by
                // DisableStatusBar stays installed.
                UnityPlayer.currentActivity.getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        });
    }

    public static void DisableStatusBar() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.currentActivity.getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                // Hiding alone does not last, since user interaction clears these flags and the
                // bars return, so the listener re-applies them.
                UnityPlayer.currentActivity.getWindow().getDecorView()
                        .setOnSystemUiVisibilityChangeListener(new RehideSystemBarsListener());
            }
        });
    }

    private static class RehideSystemBarsListener implements View.OnSystemUiVisibilityChangeListener {

        public void onSystemUiVisibilityChange(int visibility) {
            // Every visibility change, including those caused by its own re-hide, starts a fresh
            // one-shot Timer; after 1000 ms the Timer cancels itself to end its thread and posts
            // the re-hide to the main looper, where view changes must run.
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

    public static void ShowToast(final String str) {
        // Posted to the main looper so it can be called from Unity's thread; the toast sits at the
        // top edge with zero offsets.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(UnityPlayer.currentActivity, str, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        });
    }

    public static void RequestPermissions(String... permissions) {
        // Request code 0 is used for every request, so results reach the activity's
        // onRequestPermissionsResult with no way to tell calls apart.
        UnityPlayer.currentActivity.requestPermissions(permissions, 0);
    }

    public static void CheckAndRequestPermissions(String... permissions) {
        Activity activity = UnityPlayer.currentActivity;
        List<String> requestPermissions = new ArrayList<String>();
        for(String permission : permissions) {
            // Requests only permissions that are not granted and need no rationale; ungranted ones
            // that want a rationale are left for the caller to explain first, see
            // ShouldShowRequestPermissionRationale.
            if(activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED &&
                    !activity.shouldShowRequestPermissionRationale(permission)) {
                requestPermissions.add(permission);
            }
        }

        // No request is made when nothing qualifies, so an all-granted or empty input shows no
        // dialog.
        if(requestPermissions.size() > 0) {
            activity.requestPermissions(requestPermissions.toArray(new String[0]), 0);
        }
    }

    public static boolean ShouldShowRequestPermissionRationale(String... permissions) {
        Activity activity = UnityPlayer.currentActivity;
        // True if any ungranted permission wants a rationale; an empty input gives false.
        for(String permission : permissions) {
            if(activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED &&
                    activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }

        return false;
    }

    public static boolean CheckSelfPermissions(String... permissions) {
        Activity activity = UnityPlayer.currentActivity;
        for(String permission : permissions) {
            // True only when every permission is granted; an empty input gives true.
            if(activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
}
