// Stand-in for Xiaomi's push client: its push server can't be had, so registration, aliases,
// topics and settings are kept on the device in the plug-in's SharedPreferences.
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Every call reads or writes the "mipush" SharedPreferences at once and commits synchronously;
 * alias, topic and clicked ids are string sets changed through change() and read back through
 * all().
 */
public class MiPushClient {
	private static final String PREFS = "mipush";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void change(Context context, String key, String value, boolean add) {
		Set<String> values = new HashSet<String>(prefs(context).getStringSet(key, new HashSet<String>()));
		if (add) {
			values.add(value);
		} else {
			values.remove(value);
		}
		prefs(context).edit().putStringSet(key, values).commit();
	}

	private static List<String> all(Context context, String key) {
		return new ArrayList<String>(prefs(context).getStringSet(key, new HashSet<String>()));
	}

	/**
	 * The regId is a fresh random UUID stored right away, whereas Xiaomi's real client registers
	 * with its push server asynchronously and delivers the regId later through a broadcast
	 * receiver.
	 */
	public static void registerPush(Context context, String appId, String appKey) {
		prefs(context).edit().putString("appId", appId).putString("appKey", appKey)
				.putString("regId", UUID.randomUUID().toString()).commit();
	}

	public static void unregisterPush(Context context) {
		prefs(context).edit().remove("regId").commit();
	}

	public static String getRegId(Context context) {
		return prefs(context).getString("regId", null);
	}

	public static void setAlias(Context context, String alias, String category) {
		change(context, "alias", alias, true);
	}

	public static void unsetAlias(Context context, String alias, String category) {
		change(context, "alias", alias, false);
	}

	public static List<String> getAllAlias(Context context) {
		return all(context, "alias");
	}

	public static void subscribe(Context context, String topic, String category) {
		change(context, "topic", topic, true);
	}

	public static void unsubscribe(Context context, String topic, String category) {
		change(context, "topic", topic, false);
	}

	public static List<String> getAllTopic(Context context) {
		return all(context, "topic");
	}

	public static void pausePush(Context context, String category) {
		prefs(context).edit().putBoolean("paused", true).commit();
	}

	public static void resumePush(Context context, String category) {
		prefs(context).edit().putBoolean("paused", false).commit();
	}

	public static void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin,
			String category) {
		prefs(context).edit().putString("acceptTime",
				String.format("%02d:%02d-%02d:%02d", startHour, startMin, endHour, endMin)).commit();
	}

	public static void reportMessageClicked(Context context, String id) {
		change(context, "clicked", id, true);
	}

	public static void clearNotification(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	public static void clearNotification(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	public static void setLocalNotificationType(Context context, int type) {
		prefs(context).edit().putInt("localNotificationType", type).commit();
	}

	public static void clearLocalNotificationType(Context context) {
		prefs(context).edit().remove("localNotificationType").commit();
	}
}
