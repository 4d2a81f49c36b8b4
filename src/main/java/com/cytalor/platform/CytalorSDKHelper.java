/*
 * Posts event reports and a start-up request to the server through HttpTask. Each static method
 * builds a listener whose onBackground fills a HashMap of string parameters, posts it with
 * HttpTools.httpPost to a URL from UrlManager and returns the JSON reply, and whose onResult
 * receives that reply. Device and app fields come from Tools and the login fields from the
 * LoginUtil singleton, read inside onBackground rather than when the method is called. Nothing is
 * returned to the caller; the outcome only reaches LogHelp or is dropped.
 */
package com.cytalor.platform;

import android.content.Context;
import android.util.Log;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.HttpTask;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

abstract class CytalorSDKHelper {

	/**
	 * Sends one event's code, value, server id and extra field along with uid, device and app
	 * details. The reply's status decides the log line: 200 counts as success, and any other value
	 * logs the reply's message, including a missing status, which optInt reads as 0.
	 */
	static void uploadEvent(Context context, String event_code,
			String event_val, String server_id, String client_ext) {
		new HttpTask(context, new HttpTask.OnTaskListener() {

			@Override
			public JSONObject onBackground() {
				// A fresh map is built on every call, so no state is shared between uploads.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", LoginUtil.getInstance().getUid(context));
				params.put("event_uid", Tools.getEventUid(context));
				params.put("event_code", event_code);
				params.put("event_val", event_val);
				params.put("app_id", Tools.getAppId(context));
				params.put("server_id", server_id);
				params.put("device_id", Tools.getDeviceID(context));
				params.put("app_ver", Tools.getAppVersion(context));
				params.put("os_type", "android");
				params.put("model", Tools.getModel());
				params.put("os_ver", Tools.getOsVersion());
				params.put("client_ext", client_ext);
				return HttpTools.httpPost(context,
						UrlManager.getEventUpload(), params);
			}

			@Override
			public void onResult(JSONObject result) {
				// Logs the raw reply before its status is read.
				if (null != result) {

					LogHelp.i(result.toString());
				}
				try {
					int status = result.optInt("status");
					String message = result.optString("message");
					if (status == 200) {
						LogHelp.i("eventUpload: " + event_code
								+ " success");
					} else {
						LogHelp.i("eventUpload: "
								+ event_code + " faile: " + message);
					}
				} catch (Exception e) {
				}
			}
		}).execute();
	}

	/**
	 * Unlike uploadEvent, takes the event fields as a ready map, adds the same identity fields
	 * plus a login token, and posts to the consume URL; the reply is only logged.
	 */
	static void uploadConsumeEvent(final Context context, final HashMap<String, String> eventValue) {
		new HttpTask(context, new HttpTask.OnTaskListener() {

			@Override
			public JSONObject onBackground() {
				// the caller's map is filled in and sent as it is
				HashMap<String, String> params = eventValue;
				// The keys set below overwrite any same-named entries the caller put in the map,
				// so a uid supplied by the caller is replaced by LoginUtil's.
				params.put("uid", LoginUtil.getInstance().getUid(context));
				params.put("event_uid", Tools.getEventUid(context));
				params.put("app_id", Tools.getAppId(context));
				params.put("device_id", Tools.getDeviceID(context));
				params.put("app_ver", Tools.getAppVersion(context));
				params.put("os_type", "android");
				params.put("model", Tools.getModel());
				params.put("os_ver", Tools.getOsVersion());
				params.put("token", LoginUtil.getInstance().getToken(context));
				return HttpTools.httpPost(context, UrlManager.getConsumHost(), params);
			}

			@Override
			public void onResult(JSONObject result) {
				if (null != result) {

					LogHelp.i(result.toString());
				}
				try {
					Log.d("AndroidTest", "return json is "+result.toString());
				} catch (Exception e) {
				}
			}
		}).execute();
	}

	/**
	 * The request parameters come only from Tools.appendParams, given an empty map and the
	 * context.
	 */
	static void playInit(Context context, String gameServerId, String roleId) {
		new HttpTask(context, new HttpTask.OnTaskListener() {

			@Override
			public JSONObject onBackground() {
				HashMap<String, String> params = Tools.appendParams(new HashMap<String, String>(), context);
				return HttpTools.httpPost(context, UrlManager.getPlayInit(),
						params);
			}

			// Any reply is discarded, so the caller learns nothing of the outcome.
			@Override
			public void onResult(JSONObject result) {

			}
		}).execute();
	}
}
