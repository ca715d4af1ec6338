/*
 * Abstracts how the Firebase Messaging version is obtained for a Context.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;

public interface PlatformInfoProvider {
    String getFcmVersion(Context context);
}
