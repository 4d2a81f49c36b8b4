/*
 * Runs the repeated fetches. onCreate builds a NotificationHandler, registers itself as its
 * interval listener and sets a repeating wakeup alarm. The alarm's broadcast is caught by a
 * receiver registered here, which calls startService on this service so that onStartCommand runs
 * fetchData. onNewInterval re-registers the alarm with a server interval, and onDestroy cancels
 * the alarm and asks NotificationUtils to start the service again.
 */
package com.cytalor.push.comm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.webkit.WebView;

import com.cytalor.push.NotificationHandler;

public class PushService extends Service implements NotificationHandler.PushChangeNotify 
{
	private NotificationHandler mNotificationHandler;

	private NotificationManager mNotificationManager;

	/**
	 * One hour in milliseconds, the default until onNewInterval replaces it.
	 */
	private int get_data_interval = 1 * 60 * 60 * 1000;

	private static final String ACTION_GET_DATA = "com.cytalor.platform.push.ACTION_GET_DATA";

	private BroadcastReceiver pushFireReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null)
			{
				return;
			}

			String action = intent.getAction();
			if (action != null && ACTION_GET_DATA.equals(action))
			{
				Log.i("pushFireReceiver", "fired");
				launchPush();
			}

		}
	};

	private void launchPush()
	{
		startService(new Intent(getApplicationContext(), PushService.class));
	}

	private PendingIntent alarmIntent;

	private void registerAlarm()
	{
		AlarmManager aMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// Request code 0 with FLAG_UPDATE_CURRENT returns the matching PendingIntent on each
		// registration, so cancel in unRegisterAlarm finds it. The first fire comes 5 s after
		// registering.
		alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_GET_DATA),
				PendingIntent.FLAG_UPDATE_CURRENT);
		aMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 1000,
				get_data_interval, alarmIntent);
		// The receiver is registered in code, so alarm broadcasts are handled only while this
		// service is alive.
		registerReceiver(pushFireReceiver, new IntentFilter(ACTION_GET_DATA));
	}

	private void unRegisterAlarm()
	{
		// Exceptions are swallowed, such as the IllegalArgumentException from unregistering a
		// receiver that is not registered.
		try
		{
			AlarmManager aMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			aMgr.cancel(alarmIntent);
			unregisterReceiver(pushFireReceiver);
		} catch (Exception e)
		{
		}
	}

	public String getUa(Context c)
	{
		// A WebView must be built on the main thread; onCreate, its caller here, runs there.
		WebView wv = new WebView(c);
		wv.layout(0, 0, 0, 0);
		String ua = wv.getSettings().getUserAgentString();
		wv.destroy();
		return ua;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		// getIdentifier returns 0 when the layout does not exist, and that 0 is passed on
		// unchanged.
		int layoutid=getResources().getIdentifier("cytalor_notification_title", "layout", getPackageName());

		mNotificationHandler = new NotificationHandler(this, getUa(this),layoutid);
		mNotificationHandler.setPushChangeNotify(this);
		registerAlarm();
	}

	@Override
	public void onDestroy()
	{
		unRegisterAlarm();
		NotificationUtils.getInstance().startNotificationService(this);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i("PushService", "onStartCommand: " + this.toString());
		if (null != mNotificationHandler)
		{
			mNotificationHandler.fetchData();
		}

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onNewInterval(int newIntervals)
	{
		// For example, a server value of 7200000 makes the alarm repeat every two hours, first
		// firing 5 s after re-registering; the current value or a non-positive one changes
		// nothing.
		if (newIntervals > 0 && newIntervals != get_data_interval)
		{
			get_data_interval = newIntervals;
			try
			{
				unRegisterAlarm();
				registerAlarm();
			} catch (Exception ex)
			{
			}
		}

	}
}
