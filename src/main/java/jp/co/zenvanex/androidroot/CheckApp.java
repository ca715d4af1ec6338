/*
 * Two static checks on the app behind UnityPlayer.currentActivity: whether an su process can be
 * started, and the app's first signing certificate as text. With no activity or PackageManager,
 * both give the negative answer, false or an empty string.
 */
package jp.co.zenvanex.androidroot;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class CheckApp {

    public static boolean isRootUser() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return false;
        }
        Log.d("DEBUG===CheckApp", " activity");
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager == null) {
            return false;
        }
        Log.d("DEBUG===CheckApp", " PackageManager");
        // execute su cmd
        try {
            // Success of exec alone counts as root: exec throws IOException when no su can be
            // launched, and the started process is destroyed at once without its output being
            // read.
            Runtime.getRuntime().exec("su").destroy();
            Log.d("DEBUG===CheckApp", "rootUser");
            return true;
        } catch (IOException e) {
            Log.d("DEBUG===CheckApp", "NameNotFoundException");
        }
        return false;
    }

    public static String checkSignatures() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) { return "";}
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager == null) { return "";}

        try {
            PackageInfo info = packageManager.getPackageInfo(
                activity.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // toCharsString gives the certificate as hex characters.
            return signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
