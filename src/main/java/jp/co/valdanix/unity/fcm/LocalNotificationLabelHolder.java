/*
 * Keeps a persistent map from alarm action labels to request codes in a private SharedPreferences
 * file named after this class, so a scheduled alarm can be found again to cancel it. The scheduler
 * writes an entry after setting an alarm, and both the receiver and the cancel paths remove it.
 */
package jp.co.valdanix.unity.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

class LocalNotificationLabelHolder {
	private static final String PREFNAME = LocalNotificationLabelHolder.class.getName();
	
	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * 重複防止のラベル情報保存用
	 * @param ctx
	 * @param key
	 * @param value
	 */
	static void put(Context ctx, String key, int value) {
		SharedPreferences sp = getSharedPreferences(ctx);
		sp.edit()
				.putInt(key, value)
				.apply();
	}

	static int get(Context ctx, String key) {
		SharedPreferences sp = getSharedPreferences(ctx);
		// Returns -1 for an unknown label, and callers treat -1 as not registered.
		return sp.getInt(key, -1);
	}

	static void remove(Context ctx, String key) {
		if (key == null) return;
		SharedPreferences sp = getSharedPreferences(ctx);
		remove(sp, key);
	}
	
	private static void remove(SharedPreferences sp, String key) {
		if (sp.contains(key) == false) return;
		sp.edit().remove(key).apply();
	}
	
	static Set<String> getAllKeys(Context ctx) {
		SharedPreferences sp = getSharedPreferences(ctx);
		Map<String, ?> prefs = sp.getAll();
		// Returns null rather than an empty set when nothing is stored.
		return prefs.size() > 0 ? prefs.keySet() : null;
	}
}
