/*
 * Robolectric tests for NativePlugin's static methods, none of which takes a context. They act on
 * the activity that UnityHost launches in setup. The tests cover the clipboard, toasts, airplane
 * mode, battery from the sticky broadcast, network type codes, permission checks and requests, and
 * the system bars being hidden again after they are shown.
 */
package jp.co.zenvanex.nativetask.NativePlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;

import jp.co.zenvanex.testing.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {
    private Activity activity;

    @Before
    public void launch() {
        activity = UnityHost.launch();
    }

    @Test
    public void clipboardToastAndAirplaneMode() {
        NativePlugin.SetStringToClipboard("copied by the game");
        NativePlugin.ShowToast("hello");
        // idle runs whatever the two calls posted to the main looper before the clipboard and the
        // toast are checked.
        UnityHost.idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied by the game", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // Airplane mode is read from Settings.Global, which is 0 by default and so gives false,
        // while 1 gives true.
        assertFalse(NativePlugin.IsAirplaneMode());
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(NativePlugin.IsAirplaneMode());
    }

    @Test
    public void batteryFromTheStickyBroadcast() {
        // The sticky intent carries only level and status, so the returned level is the raw 73
        // with no scaling applied.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 73).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));

        assertEquals(73, NativePlugin.GetBatteryLevel());
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, NativePlugin.GetBatteryStatus());
    }

    @Test
    public void networkType() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The codes are 2 for mobile, 1 for Wi-Fi, and 0 when there is no active network.
        assertEquals(2, NativePlugin.GetNetworkType());

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, NativePlugin.GetNetworkType());

        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(0, NativePlugin.GetNetworkType());
    }

    @Test
    public void permissionsAreCheckedAndOnlyTheMissingOnesRequested() {
        // Only CAMERA is granted, so a check over several permissions returns true only if every
        // one of them is granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        assertTrue(NativePlugin.CheckSelfPermissions(Manifest.permission.CAMERA));
        assertFalse(NativePlugin.CheckSelfPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
        // RECORD_AUDIO was never denied, so no rationale is expected for it.
        assertFalse(NativePlugin.ShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));

        // The request asks only for the missing permissions: out of CAMERA and RECORD_AUDIO, only
        // RECORD_AUDIO is asked for, with request code 0.
        NativePlugin.CheckAndRequestPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(1, request.requestedPermissions.length);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    }

    @Test
    public void disabledStatusBarHidesBothBarsAgainASecondAfterTheyShow() {
        NativePlugin.DisableStatusBar();
        UnityHost.idle();
        View decor = activity.getWindow().getDecorView();
        // Both flags must be set at once: the status bar is hidden with FULLSCREEN and the
        // navigation bar with HIDE_NAVIGATION.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility());

        // ユーザー操作でナビゲーションバーが表示された
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // Dispatching the change plays the system's role in reporting visible bars, and waitFor
        // keeps idling until both flags are set again.
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        UnityHost.waitFor(() -> decor.getSystemUiVisibility() == (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }
}
