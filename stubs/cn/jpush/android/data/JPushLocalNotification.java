/*
 * Stand-in for JPush's local notification: what to show, under which id, and when. The times are
 * read as MainActivity names them: the first showing comes day days, hour hours and min minutes
 * from now, then again every intervalDay days, intervalHour hours and intervalMin minutes (never
 * again when that is zero).
 */
package cn.jpush.android.data;

public class JPushLocalNotification {

	private static final long MINUTE = 60 * 1000L;

	private long delay;
	private long interval;
	private String content;
	private long notificationId;

	public void setBroadcastTime(int day, int hour, int min, int intervalHour, int intervalMin,
			int intervalDay) {
		delay = ((day * 24L + hour) * 60 + min) * MINUTE;
		interval = ((intervalDay * 24L + intervalHour) * 60 + intervalMin) * MINUTE;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}

	public long getDelay() {
		return delay;
	}

	public long getInterval() {
		return interval;
	}

	public String getContent() {
		return content;
	}

	public long getNotificationId() {
		return notificationId;
	}
}
