/*
 * Helper methods for the platform's requests and screens. appendParams fills the parameters every
 * platform request carries, from login, preference and device data. Paramet sorts them by name and
 * appends them to a URL through encodeParams, which HttpTools also uses for POST bodies. The
 * remaining methods send broadcasts inside the app's own package, read device values, convert
 * sizes, show the shared loading dialog and check whether the navigation images are in the image
 * cache.
 */
package com.cytalor.platform.comm;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.avazu.lib.imageloader.widget.BaseLazyLoadImageView;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.http.GetGooglePayOrderIdTask;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 工具类：公共参数、广播、设备信息
 */
public class Tools {

	/**
	 * 加上平台每个接口都需要的参数，返回同一个map
	 */
	public static HashMap<String, String> appendParams(HashMap<String, String> params, Context context) {
		// Server and role IDs come from the SDK instance, and the other values from login state,
		// preferences and the device.
		CytalorGameSDK sdk = CytalorGameSDK.getInstance();
		params.put("uid", LoginUtil.getInstance().getUid(context));
		params.put("token", LoginUtil.getInstance().getToken(context));
		params.put("app_id", getAppId(context));
		params.put("type", String.valueOf(PreferenceHelper.getLoginType(context)));
		params.put("device_id", getDeviceID(context));
		params.put("imei", getIMEI(context));
		// msisdn is always sent, with an empty value.
		params.put("msisdn", "");
		Locale locale = Locale.getDefault();
		// Language code plus upper-case country, for example "en-US". If the locale has no
		// country, the value is "en-".
		params.put("language", locale.getLanguage() + "-" + locale.getCountry().toUpperCase());
		params.put("os_version", getOsVersion());
		params.put("manufacturer", Build.MANUFACTURER);
		params.put("sdkVersion", Constants.SDK_VERSION);
		params.put("server_id", sdk.getGameServerId(context));
		params.put("role_id", sdk.getRoleId(context));
		return params;
	}

	/**
	 * url加上公共参数；参数按名字排序，同样的状态得到同样的url
	 */
	public static String Paramet(String url, Context context) {
		Map<String, String> params = new TreeMap<String, String>(appendParams(new HashMap<String, String>(), context));
		return url + (url.contains("?") ? "&" : "?") + encodeParams(params);
	}

	/**
	 * key=value&key=value，值做URL编码，null当作空串
	 */
	public static String encodeParams(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// The "&" is added only between pairs, so there is none at the start or the end.
			if (sb.length() > 0) {
				sb.append("&");
			}
			// A null value becomes an empty string, and URLEncoder turns a space into "+", so "a
			// b" becomes "a+b".
			String value = entry.getValue() == null ? "" : entry.getValue();
			try {
				sb.append(entry.getKey()).append("=").append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// Every Java platform supports UTF-8, so this exception is not expected.
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}

	public static void sendStatusBroadcast(Context context, int status) {
		// The action is the package name plus a constant, and setPackage limits delivery to
		// receivers in this app.
		Intent intent = new Intent(context.getPackageName() + Constants.NOTICE_ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("status", status);
		context.sendBroadcast(intent);
	}

	public static void sendBillingBroadcast(Context context, String payType, Purchase purchase,
			IabResult result, int status, BillingResult billingResult) {
		Intent intent = new Intent(context.getPackageName() + Constants.BILLING_ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(Constants.KEY_PAY_TYPE, payType);
		// Purchase and IabResult are Serializable, which lets them travel as Intent extras.
		intent.putExtra("purchase", purchase);
		intent.putExtra("IabResult", result);
		intent.putExtra(Constants.KEY_BILLING_STATUS, status);
		intent.putExtra(Constants.KEY_BILLING_RESULT, billingResult);
		context.sendBroadcast(intent);
	}

	public static void getGooglePayOrderId(String productId, String backUrl, Context context,
			GetGooglePayOrderIdTask.OnGooglePayOrderIdGet listener) {
		new GetGooglePayOrderIdTask(productId, backUrl, context, listener).execute();
	}

	public static void intentActivity(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static String getAppId(Context context) {
		return PreferenceHelper.getAppId(context);
	}

	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Any failure, such as a missing phone permission or no telephony service, gives an empty
	 * string.
	 */
	private static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 本次安装的事件uid，第一次使用时生成并保存
	 */
	public static synchronized String getEventUid(Context context) {
		// Generated once and stored under "tb_event_uid". synchronized stops two threads in this
		// process from creating different IDs.
		String uid = PreferenceManager.getDefaultSharedPreferences(context).getString("tb_event_uid", "");
		if (TextUtils.isEmpty(uid)) {
			uid = UUID.randomUUID().toString();
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tb_event_uid", uid).commit();
		}
		return uid;
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			// Signum 1 keeps the number positive, and %032x pads with leading zeros to 32 hex
			// digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 rounds to the nearest pixel. For example, 3 dp at density 1.5 gives 4.5 + 0.5
		// = 5.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dp(Context context, float pxValue) {
		return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void toastStr(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示一个不可取消的等待框
	 */
	public static Dialog LoadingDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_dialog_message));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/**
	 * 导航条的图片（图标、背景、每一项的图片）是否都已在图片缓存中
	 */
	public static boolean checkFile(Context context, Navigation navigation) {
		// A null navigation counts as not cached. The icon and background are checked only when
		// present, null items are skipped, and every other item's image must be cached.
		if (navigation == null) {
			return false;
		}
		if (navigation.getNavigationIcon() != null
				&& !isCached(context, navigation.getNavigationIcon().getPicUrl())) {
			return false;
		}
		if (navigation.getNavigationBg() != null
				&& !isCached(context, navigation.getNavigationBg().getPicUrl())) {
			return false;
		}
		for (NavItemInfo item : navigation.getNavigation()) {
			if (item != null && !isCached(context, item.getImageUrl())) {
				return false;
			}
		}
		return true;
	}

	private static boolean isCached(Context context, String path) {
		// The path is turned into a full URL, and the image counts as cached when the loader's
		// cache file for that URL exists.
		return BaseLazyLoadImageView.getCacheFile(context, UrlManager.getFullUrl(path)).exists();
	}
}
