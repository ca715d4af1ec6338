// Stand-in for SafetyNet attestation (Google's service can't be had here).
package com.google.android.gms.safetynet;

import android.app.Activity;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient(activity.getPackageName());
    }
}
