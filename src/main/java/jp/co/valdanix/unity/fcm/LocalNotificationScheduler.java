/*
 * Schedules and cancels local notifications as AlarmManager broadcasts to
 * LocalNotificationReceiver. Each alarm is keyed by an action string made of the package name plus
 * a label, with the category ID as the broadcast's request code. Both are saved in
 * LocalNotificationLabelHolder so cancellation can rebuild a matching PendingIntent later.
 */
package jp.co.valdanix.unity.fcm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Set;

class LocalNotificationScheduler {
	static final String TITLE = "title";
	static final String MESSAGE = "message";
	static final String PRIORITY = "priority";
	static final String NOTIFICATIONID = "notificationId";
	static final String IMAGEPATH = "imagePath";

	/**
	 * ローカル通知処理
	 * 
	 * @param activity
	 * @param title タイトル
	 * @param message メッセージ
	 * @param triggerTimeInMills 時刻（UNIX時間）
	 * @param suffix4LocalNotiLabel ラベル（パッケージ名の後ろにつく）
	 * @param priority 優先度
	 * @param categoryId 通知ID
	 * @param imagePath イメージパス
	 */
	static void scheduleLocalNotification(Activity activity, String title, String message, long triggerTimeInMills, String suffix4LocalNotiLabel, int priority, int categoryId, String imagePath) {
		Intent intent = new Intent(activity.getApplicationContext(), LocalNotificationReceiver.class);

		// ログ用のラベルはパッケージ名が先頭につく（ようにしておく）
		final String action = activity.getPackageName() + suffix4LocalNotiLabel;
		// No separator is added: package com.example.app with label _daily gives action
		// com.example.app_daily.
		intent.setAction(action);

		intent.putExtra(TITLE, title);
		intent.putExtra(MESSAGE, message);
		intent.putExtra(PRIORITY, priority);
		intent.putExtra(NOTIFICATIONID, categoryId);
		intent.putExtra(IMAGEPATH, imagePath);

		// そのActivityから参照可能なBroadcastReceiverへ投げるPendingIntentを作成
		// Android 12 以降の場合、PendingIntentに FLAG_IMMUTABLEフラグを与えることが必要
		final int flags = getIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);

		// FLAG_CANCEL_CURRENT replaces any pending broadcast with the same action and request
		// code, so rescheduling a label swaps in the new extras.
		PendingIntent sender = PendingIntent.getBroadcast(
				activity.getApplicationContext(),
				categoryId,
				intent,
				flags
				);

		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

		// On Android 12 and later without exact-alarm permission, the method returns without
		// scheduling or recording anything.
		boolean canScheduleExactAlarm = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) ? am.canScheduleExactAlarms() : true;

		if (canScheduleExactAlarm) {
			// アラームセット
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTimeInMills, sender);

			// The label is stored only after the alarm is set, so the cancel paths see only alarms
			// that were actually scheduled.
			LocalNotificationLabelHolder.put(activity, action, categoryId);
		}
	}

	/**
	 * Alarmセットして通知を行うにあたり、new Intentする際の適切なfrag を取得する
	 * 特にandroid 12 以降はFLAG_IMMUTABLEフラグを加える必要がある
	 * @param flagOther
	 * @return android 12 以降は flagOther に FLAG_IMMUTABLE が加わったフラグ
	 */
	private static int getIntentFlags(int flagOther) {
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) ? flagOther | PendingIntent.FLAG_IMMUTABLE : flagOther;
	}

	/**
	 * Rebuilds the PendingIntent from the stored request code. It matches the scheduled one
	 * because action, component and request code are equal, and extras take no part in the match.
	 */
	private static void cancelNotification(AlarmManager am, Activity activity, String action) {
		int categoryId = LocalNotificationLabelHolder.get(activity, action);

		if (categoryId == -1) {
			Log.i("Label " + action + " is not registerd.");
			return;
		}

		Intent intent = new Intent(activity, LocalNotificationReceiver.class);
		intent.setAction(action);

		// Android 12 以降の場合、PendingIntentに FLAG_IMMUTABLEフラグを与えることが必要
		final int flags = getIntentFlags(PendingIntent.FLAG_NO_CREATE);

		PendingIntent pending = PendingIntent.getBroadcast(activity.getApplicationContext(), categoryId, intent, flags);
		if (pending != null) {
			am.cancel(pending);
			pending.cancel();
		}

		// The label is removed even when no PendingIntent was found, which clears entries for
		// alarms that no longer exist.
		LocalNotificationLabelHolder.remove(activity, action);
	}

	static void cancelNotification(Activity activity, String action) {
		final String packageName = activity.getPackageName();

		// ログ用のラベルはパッケージ名が先頭につく（ようにしておく）
		final String fixedAction = action.startsWith(packageName) ? action : (packageName + action);

		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

		cancelNotification(am, activity, fixedAction);
	}

	static void cancelAllNotification(Activity activity) {
		Set<String> labels = LocalNotificationLabelHolder.getAllKeys(activity);
		if (labels == null) {
			Log.i("Local Notification is not registered.");
			return;
		}

		final AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Labels come from the whole preference file, so every stored label is cancelled, and each
		// call removes its own entry.
		for (String label : labels) {
			cancelNotification(am, activity, label);
		}
	}
}
