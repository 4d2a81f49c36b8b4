/*
 * Lazily created singleton that supplies URL-encoded device, locale and account values for the
 * push request, and starts PushService when it is not found running. The getters read the Android
 * ID, the IMEI, the default locale, the OS release and the preferences tb_login_type, tb_token and
 * tb_uid, passing each value through encode. The device getters return an empty string when
 * reading fails.
 */
package com.cytalor.push.comm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cytalor.notifipush.CytalorNotificationPushHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/**
 * 消息推送辅助类
 * 
 */
public class NotificationUtils
{
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static NotificationUtils instance = null;

	/**
	 * A service counts as started only if both its class name matches and its process name equals
	 * this same fully qualified string; a match in any other process returns false.
	 */
	private boolean isServiceStarted(List<ActivityManager.RunningServiceInfo> serviceList, String serviceName)
	{
		boolean flag = false;
		for (int i = 0; i < serviceList.size(); i++)
		{
			if (serviceName.equals(serviceList.get(i).service.getClassName()))
			{
				if (serviceList.get(i).process.equals("com.cytalor.push.comm.PushService"))
				{
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * Null or empty values are returned unchanged, and an encoding failure also returns the raw
	 * value; for example, "a b" becomes "a+b".
	 */
	private String encode(String value)
	{
		if (!TextUtils.isEmpty(value))
		{
			try
			{
				value = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		return value;
	}

	private void findPushService(Context context)
	{
		String serviceName = "com.cytalor.push.comm.PushService";
		ActivityManager activityManager = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
		// Only up to 30 running services are inspected; if PushService is not among them a start
		// is requested, and starting a running service just delivers another onStartCommand.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
		if (!isServiceStarted(serviceList, serviceName))
		{
			Intent serviceIntent = new Intent("android.intent.action.RUN");
			serviceIntent.setClass(context, PushService.class);
			context.startService(serviceIntent);
		}
	}

	public static NotificationUtils getInstance()
	{
		if (null == instance)
		{
			instance = new NotificationUtils();
		}
		return instance;
	}

	/**
	 * A null Android ID passes through encode as null; any exception yields "".
	 */
	public String getDeviceID(Context ctx)
	{
		String deviceID = "";
		try
		{
			deviceID = encode(Settings.Secure.getString(ctx.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID));
		} catch (Exception e)
		{

		}
		return deviceID;
	}

	public String getIMEI(Context ctx)
	{
		String imei = "";
		try
		{
			TelephonyManager tm = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can throw, for example SecurityException without phone-state permission,
			// and the catch then yields "".
			imei = encode(tm.getDeviceId());
		} catch (Exception e)
		{

		}

		return imei;
	}

	public String getLanguage()
	{
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		return encode(language + "-" + country.toUpperCase());
	}

	public String getLoginType(Context ctx)
	{
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// -1 when no type was ever stored, so the result is "-1".
		int type = sharedPreferences.getInt("tb_login_type", -1);

		return encode(String.valueOf(type));
	}

	public String getOsVersion()
	{
		String osVersion = "";
		try
		{
			osVersion = encode(Build.VERSION.RELEASE);
		} catch (Exception e)
		{

		}

		return osVersion;
	}

	public String getToken(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String token = sharedPreferences.getString("tb_token", "");
		return encode(token);
	}

	public String getUid(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String uid = sharedPreferences.getString("tb_uid", "");
		return encode(uid);
	}

	/**
	 * Shows a notification with constant texts and the given resource id; the overload below does
	 * the same with a bitmap.
	 */
	public void showNotification(Context ctx, int resID)
	{
		new CytalorNotificationPushHandler(ctx, true,
				"11111", "2222222", resID);
	}

	public void showNotification(Context ctx, final Bitmap bitmap)
	{
		new CytalorNotificationPushHandler(ctx, true,
				"11111", "2222222", bitmap);
	}

	public void startNotificationService(Context context)
	{
		findPushService(context);
	}

}
