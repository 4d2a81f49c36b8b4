/*
 * Sends a GET, or a POST with a form body made by Tools.encodeParams, and parses the reply as one
 * JSON object. Every failure is logged and returns null, including a network error, a timeout, a
 * status other than 200 or a body that is not a JSON object.
 */
package com.cytalor.platform.http;

import android.content.Context;
import android.text.TextUtils;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 平台接口的HTTP请求；网络失败、非200或返回不是JSON时返回null
 */
public class HttpTools {

	/**
	 * Used for both the connect and read timeouts, in milliseconds.
	 */
	private static final int TIMEOUT = 15000;

	public static JSONObject httpPost(Context context, String url, HashMap<String, String> params) {
		return request(context, url, Tools.encodeParams(params));
	}

	public static JSONObject httpGet(Context context, String url) {
		return request(context, url, null);
	}

	private static JSONObject request(Context context, String url, String form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			String userAgent = PreferenceHelper.getUserAgent(context);
			// The stored user agent is sent only when one is set; otherwise the connection keeps
			// its default.
			if (!TextUtils.isEmpty(userAgent)) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			// A null form means GET. A non-null form, even an empty one, is written as a POST
			// body.
			if (form != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200 returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogHelp.i("http " + conn.getResponseCode(), url);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The whole body is read into memory until read returns -1.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			LogHelp.i("http failed", url + " " + e);
			return null;
		} finally {
			// The connection is closed on every path, including the early null returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
