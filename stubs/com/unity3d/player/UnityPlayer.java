// Stand-in for the Unity engine's player view (Unity can't run here).
// UnitySendMessage writes one log line under the tag "Unity", so a run or a test can read what the game would receive.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String parameter) {
        Log.i("Unity", gameObject + "." + method + ": " + parameter);
    }
}
