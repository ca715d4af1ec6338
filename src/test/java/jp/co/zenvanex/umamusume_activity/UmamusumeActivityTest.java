/*
 * Robolectric tests for the game activity. On launch, the activity becomes
 * UnityPlayer.currentActivity and shows a splash view inside the UnityPlayer view. The navigation
 * bar is hidden and display-cutout use is set to never. RemoveSplashView takes the splash away
 * after the main looper runs. A second test checks that the static permission listener hears
 * whether all permissions were granted.
 */
package jp.co.zenvanex.umamusume_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.co.zenvanex.testing.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UmamusumeActivityTest {

    @Test
    public void launchShowsTheSplashUntilTheGameRemovesIt() {
        UmamusumeActivity activity = UnityHost.launch();
        assertSame(activity, UnityPlayer.currentActivity);

        SplashView splash = activity.splashView;
        UnityPlayer player = (UnityPlayer) splash.getParent();
        // Laying the splash out at screen size is what scales its background, and layer 1 of that
        // background is the bitmap being checked.
        splash.layout(0, 0, 1080, 1920);
        LayerDrawable background = (LayerDrawable) splash.getBackground();
        // 1080x1920 の画面では、画像幅は 1440 に拡大される
        assertEquals(1440, ((BitmapDrawable) background.getDrawable(1)).getBitmap().getWidth());
        assertTrue((player.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        // The removal is posted, so only after idle does the player have no children and
        // splashView become null.
        activity.RemoveSplashView();
        UnityHost.idle();
        assertEquals(0, player.getChildCount());
        assertNull(activity.splashView);
    }

    @Test
    public void permissionListenerHearsWhetherAllWereGranted() {
        UmamusumeActivity activity = UnityHost.launch();
        List<Boolean> results = new ArrayList<>();
        UmamusumeActivity.setRequestPermissionListener(results::add);
        String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

        // Only request code 0 reaches the listener. Code 0 with all granted gives true, code 0
        // with one denied gives false, and code 1 is ignored, so the result is [true, false].
        activity.onRequestPermissionsResult(0, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(0, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(List.of(true, false), results);
    }
}
