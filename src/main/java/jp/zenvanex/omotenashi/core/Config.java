/*
 * Reads SDK settings from the application's manifest meta-data, loaded once into a Bundle by the
 * constructor. Missing keys fall back to defaults, and the app id and option getters strip fixed
 * prefixes from their values. A development server URL, when present, overrides the built-in one.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

class Config {

  private final static String PREFIX_APP_ID = "appid_";
  private static final String PREFIX_APP_OPTION = "opt_";

  private static final String KEY_APP_ID = "OMOTENASHI_SDK_APP_ID";
  private static final String KEY_APP_OPTIONS = "OMOTENASHI_SDK_APP_OPTIONS";
  private static final String KEY_APP_SALT = "OMOTENASHI_SDK_APP_SALT";
  private static final String KEY_DEV_SERVER_URL = "DEV_OMOTENASHI_SDK_SERVER_BASE_URL";

  /**
   * Never null, because the loader falls back to an empty Bundle on any failure, so every later
   * lookup then yields its default.
   */
  private final Bundle mMetaData;

  /**
   * コンストラクタ
   */
  Config(Context context) {
    // AndroidManifest.xml から値をロード
    mMetaData = getAndroidManifestMetaData(context);
  }

  /**
   * AndroidManifest.xmlのApplication Metadataを取得
   */
  private static Bundle getAndroidManifestMetaData(Context context) {
    try {
      ApplicationInfo info = context.getPackageManager().
          getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      if (info.metaData == null) {
        // The general catch handler below catches this exception, so absent meta-data ends in an
        // empty Bundle rather than a crash.
        throw new IllegalStateException("AndroidManifest.xml: <meta-data> is missing in <application>...</application>");
      }
      return info.metaData;
    } catch (PackageManager.NameNotFoundException e) {
      OmoteLog.e("Cannot get ApplicationInfo");
    } catch (Exception e) {
      OmoteLog.printStackTrace(e);
      OmoteLog.e("Cannot get PackageManager");
    }
    return new Bundle();
  }

  String getAppId() {

    String appid = getMetaDataValue(KEY_APP_ID, "");
    if (TextUtils.isEmpty(appid)) {
      OmoteLog.e("%s is not defined in AndroidManifest.xml.", KEY_APP_ID);
    }

    // Removes every occurrence of the prefix, so "appid_abc" becomes "abc". An unset key only logs
    // an error and returns "".
    return appid.replace(PREFIX_APP_ID, "");
  }

  String getAppOption() {

    String appopt = getMetaDataValue(KEY_APP_OPTIONS, "");
    if (TextUtils.isEmpty(appopt)) {
      OmoteLog.e("%s is not defined in AndroidManifest.xml.", KEY_APP_OPTIONS);
    }

    // Same handling as the app id: every "opt_" is removed, and an unset key yields "".
    return appopt.replace(PREFIX_APP_OPTION, "");
  }

  String getAppSalt() {
    return getMetaDataValue(KEY_APP_SALT, "");
  }

  /**
   * metadata から値を取得。
   *
   * @param key meta key
   * @param defaultValue デフォルト値
   */
  private String getMetaDataValue(String key, String defaultValue) {
    // Bundle.getString returns the default when the key is absent.
    return mMetaData.getString(key, defaultValue);
  }

  public String getServerUrl() {
    // The null default marks an absent key; a present, non-empty value wins over the built-in URL.
    String debugEnvUrl = getMetaDataValue(KEY_DEV_SERVER_URL, null);
    if (!TextUtils.isEmpty(debugEnvUrl)) {
      return debugEnvUrl;
    }

    return "https://api.example/api/";
  }
}
