/*
 * Parses one alert button's title and callback name from JSON, using empty strings for missing
 * keys.
 */
package com.cytalor.platform.bean;

import android.text.TextUtils;

import org.json.JSONObject;

public class ButtonInfo {
	public String button_title;
	public String button_callback;
	public ButtonInfo(JSONObject json) {

		try {
			if (json.has("button_title")) {
				button_title = json.optString("button_title");
			} else {
				button_title = "";
			}
			if (json.has("button_callback")) {
				button_callback = json.optString("button_callback");
			} else {
				button_callback = "";
			}
		} catch (Exception e) {
		}
	}

	/**
	 * True for a null button, an empty callback, or the literal callback "null" in any letter
	 * case, such as "Null".
	 */
	public static boolean isNoCallback(ButtonInfo btnInfo) {
		return (btnInfo == null || TextUtils.isEmpty(btnInfo.button_callback)
				|| "NULL".equals(btnInfo.button_callback.toUpperCase()));

	}
}
