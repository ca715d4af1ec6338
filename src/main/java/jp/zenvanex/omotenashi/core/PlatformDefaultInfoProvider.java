/*
 * Finds the bundled Firebase Messaging version by loading firebase-messaging.properties through
 * the library's own class loader and reading its version key. Every failure path logs and returns
 * an empty string, never null.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PlatformDefaultInfoProvider implements PlatformInfoProvider{
    @Override
    public String getFcmVersion(Context context) {
        String fcmVersion = "";
        // Firebase's own loader looks up the resource where the library itself was loaded from.
        ClassLoader firebaseClassLoader = FirebaseMessaging.class.getClassLoader();
        if (firebaseClassLoader != null) {
            Properties properties = new Properties();
            // try-with-resources closes the stream, even on the early returns.
            try (InputStream is = firebaseClassLoader.getResourceAsStream("firebase-messaging.properties")) {
                if (is != null) {
                    properties.load(is);
                } else {
                    OmoteLog.e("Property file not found.");
                    return fcmVersion;
                }
            } catch (IOException e) {
                OmoteLog.e("Property file load exception.");
                OmoteLog.printStackTrace(e);
                return fcmVersion;
            }
            fcmVersion = properties.getProperty("version");
            if (fcmVersion == null) {
                OmoteLog.e("no version info in Property file");
                fcmVersion = "";
            }
        } else {
            OmoteLog.e("ClassLoader not found.");
        }
        return fcmVersion;
    }
}
