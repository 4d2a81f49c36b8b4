/*
 * Stand-in for the JPush push service's local notifications: each one is scheduled with
 * AlarmManager under its id, removed by id, and all that it scheduled are cleared at once.
 * The ids scheduled are kept in preferences.
 */
package cn.jpush.android.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

	private static final String ACTION_LOCAL_NOTIFICATION = "cn.jpush.android.intent.LOCAL_NOTIFICATION";
	private static final String PREFS = "jpush_local_notifications";
	private static final String IDS = "ids";

	/**
	 * This only schedules an alarm that fires a broadcast; nothing builds or shows a notification,
	 * whereas JPush itself shows the local notification in the status bar when it is due.
	 */
	public static void addLocalNotification(Context context, JPushLocalNotification notification) {
		long id = notification.getNotificationId();
		Intent intent = intent(context, id).putExtra("content", notification.getContent());
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long at = System.currentTimeMillis() + notification.getDelay();
		if (notification.getInterval() > 0) {
			alarms.setRepeating(AlarmManager.RTC_WAKEUP, at, notification.getInterval(), pi);
		} else {
			alarms.set(AlarmManager.RTC_WAKEUP, at, pi);
		}
		Set<String> ids = ids(context);
		ids.add(String.valueOf(id));
		saveIds(context, ids);
	}

	public static void removeLocalNotification(Context context, long id) {
		cancel(context, id);
		Set<String> ids = ids(context);
		ids.remove(String.valueOf(id));
		saveIds(context, ids);
	}

	public static void clearLocalNotifications(Context context) {
		for (String id : ids(context)) {
			cancel(context, Long.parseLong(id));
		}
		saveIds(context, new HashSet<String>());
	}

	private static void cancel(Context context, long id) {
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent(context, id),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (pi != null) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
			pi.cancel();
		}
	}

	private static Intent intent(Context context, long id) {
		return new Intent(ACTION_LOCAL_NOTIFICATION, Uri.parse("jpush-local:" + id))
				.setPackage(context.getPackageName());
	}

	private static Set<String> ids(Context context) {
		return new HashSet<String>(prefs(context).getStringSet(IDS, new HashSet<String>()));
	}

	private static void saveIds(Context context, Set<String> ids) {
		prefs(context).edit().putStringSet(IDS, ids).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
