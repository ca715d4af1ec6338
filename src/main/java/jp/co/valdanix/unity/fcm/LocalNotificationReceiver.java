/*
 * Handles a scheduled alarm broadcast. It drops the stored label, merges manifest icon settings
 * with the extras set by the scheduler into a string-keyed map, and posts a notification unless
 * the app has reported focus. The map keys are the ones NotificationUtility reads when it builds
 * the notification.
 */
package jp.co.valdanix.unity.fcm;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.util.HashMap;

/**
 * LocalNotificationが登録された時刻に呼ばれる BroadcastReceiver
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	/**
	 * 受信処理
	 */
	@Override
	public void onReceive(Context ctx, Intent intent) {
		final HashMap<String, Object> params = new HashMap<String, Object>();

		// The alarm has fired, so its label is removed before validation, and even a rejected
		// intent no longer counts as scheduled.
		LocalNotificationLabelHolder.remove(ctx, intent.getAction());

		// Metadata goes in first so that a decodable image path in the extras overwrites the
		// default largeIconBitmap.
		NotificationUtility.putMetadataProperty(ctx, params);

		// Alarmセット時に指定したパラメータを取り出す。ここでfalseが返る場合、パラメータ不正。
		if (getNotificationParameterFromIntent(params, intent) == false) return;

		// フォーカスがある時は、処理をスキップ
		if (Config.focus) {
			Log.i("skip push notification. Application is foreground.");
		}
		else {
			notify(ctx, params);
		}

	}

	/**
	 * インテントから、通知に必要な情報をパラメータに読み込む
	 */
	public boolean getNotificationParameterFromIntent(HashMap<String, Object> params, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) return false;

		// Every check runs even after a failure, so each missing field is logged. The image is
		// optional and never makes the result false.
		boolean allRequiedParamReady = true;

		String title = extras.getString(LocalNotificationScheduler.TITLE, null);
		String message = extras.getString(LocalNotificationScheduler.MESSAGE, null);
		// -1 is the sentinel for an absent int, so a priority or ID of -1 is rejected as missing.
		int priority = extras.getInt(LocalNotificationScheduler.PRIORITY, -1);
		int notificationId = extras.getInt(LocalNotificationScheduler.NOTIFICATIONID, -1);
		String imagePath = extras.getString(LocalNotificationScheduler.IMAGEPATH, null);

		if (title != null) {
			params.put("title", title);
		}
		else {
			allRequiedParamReady = false;
			Log.e("notification param: title is nothing!!!");
		}

		if (message != null) {
			params.put("body", message);
		}
		else {
			allRequiedParamReady = false;
			Log.e("notification param: message is nothing!!!");
		}

		if (priority != -1) {
			params.put("priority", priority);
		}
		else {
			allRequiedParamReady = false;
			Log.e("notification param: priority is nothing!!!");
		}

		if (notificationId != -1) {
			params.put("notificationId", notificationId);
		}
		else {
			allRequiedParamReady = false;
			Log.e("notification param: notificationId is nothing!!!");
		}

		if (imagePath != null) {
			Bitmap image = BitmapFactory.decodeFile(imagePath);
			if (image != null) {
				params.put("largeIconBitmap", image);
			}
		}
		else {
			Log.e("notification param: imagePath is nothing!!!");
		}

		// 成功したかどうか
		return allRequiedParamReady;
	}

	public void notify(Context ctx, HashMap<String, Object> params) {
		Log.d("local noticfication fire!");
		// The cast relies on onReceive calling notify only after the ID check passed. The ID is
		// also the tap intent's request code and the posted notification's ID, so a later
		// notification with the same ID replaces this one.
		int notificationId = (Integer)params.get("notificationId");

		// 通知
		Notification.Builder builder = NotificationUtility.setNotificationProperty(ctx, params);

		// 通知タップ時に起動されるActivityをセット
		builder.setContentIntent(NotificationUtility.createPendingIntentForNotification(ctx, notificationId));
		NotificationUtility.fire(ctx, builder, notificationId);
	}
}
