/*
 * Reports whether the app may post notifications as one of three states, each with a fixed raw
 * value. The check first calls the AndroidX compat class through reflection, so nothing here links
 * to AndroidX at compile time. It falls back to the platform NotificationManager when that class
 * or its call is unavailable.
 */
package jp.zenvanex.omotenashi.core;

import android.app.NotificationManager;
import android.content.Context;

enum NotificationStatus {
  /**
   * 不明
   */
  UNKNOWN(-2),
  /**
   * 拒否 NOTIFICATION_AUTHORIZATION_DENIED
   */
  DENIED(0),
  /**
   * 許可 NOTIFICATION_AUTHORIZATION_AUTHORIZED/NOTIFICATION_AUTHORIZATION_ALLOWED
   */
  AUTHORIZED(8);

  private final int value;

  NotificationStatus(int value) {
    this.value = value;
  }

  /**
   * The raw numbers -2, 0 and 8 are the reported values, not the ordinals.
   */
  public int getRawValue() {
    return value;
  }


  static NotificationStatus getCurrentStatus(Context context) {
    NotificationStatus notificationStatus = getCurrentStatusByAndroidX(context);
    if (notificationStatus != null) {
      return notificationStatus;
    }
    OmoteLog.d("use NotificationManager");
    notificationStatus = getCurrentStatusWithoutAndroidX(context);
    // UNKNOWN is returned only if the fallback also yields null.
    return (null == notificationStatus) ? NotificationStatus.UNKNOWN : notificationStatus;
  }


  private static NotificationStatus getCurrentStatusByAndroidX(Context context) {
    try {
      // Throws ClassNotFoundException when AndroidX is absent. Every reflective failure is caught
      // below and returned as null, which triggers the fallback.
      Class<?> notificationManagerCompatClass =
          Class.forName("androidx.core.app.NotificationManagerCompat");

      // from is static, hence the null receiver.
      Object notificationManagerCompatFrom =
          notificationManagerCompatClass.getMethod("from", Context.class).invoke(null, context);

      Boolean isEnableNotification = (Boolean) notificationManagerCompatClass
          .getMethod("areNotificationsEnabled").invoke(notificationManagerCompatFrom);

      // Guards the unboxing in the if below.
      if (isEnableNotification == null) {
        return null;
      }

      OmoteLog.d("use AndroidX NotificationManagerCompat");
      if (isEnableNotification) {
        OmoteLog.d("Notification Authorized");
        return NotificationStatus.AUTHORIZED;
      } else {
        OmoteLog.d("Notification Denied");
        return NotificationStatus.DENIED;
      }
    } catch (Exception e) {
      OmoteLog.e("can not use NotificationManagerCompat");
    }
    return null;
  }

  private static NotificationStatus getCurrentStatusWithoutAndroidX(Context context) {
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    //noinspection ConstantConditions
    if (notificationManager.areNotificationsEnabled()) {
      OmoteLog.d("Notification Authorized");
      return NotificationStatus.AUTHORIZED;
    } else {
      OmoteLog.d("Notification Denied");
      return NotificationStatus.DENIED;
    }
  }

}
