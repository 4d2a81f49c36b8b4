/*
 * Holds an alert's title, message and buttons parsed from a JSON object. Title and message default
 * to empty strings when their keys are absent, and each element of the buttons array becomes a
 * ButtonInfo in array order.
 */
package com.cytalor.platform.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertInfo {
	public String title;
	public String message;
	public ArrayList<ButtonInfo> buttons = new ArrayList<ButtonInfo>();

	public AlertInfo(JSONObject json) {

		try {
			if (json.has("title")) {
				title = json.optString("title");
			} else {
				title = "";
			}
			if (json.has("message")) {
				message = json.optString("message");
			} else {
				message = "";
			}
		} catch (Exception e) {
		}
		// The list starts empty, so it stays empty rather than null when there is no buttons key.
		if (json.has("buttons")) {
			JSONArray button_arr = null;

			try {
				button_arr = json.optJSONArray("buttons");
				for (int i = 0; i < button_arr.length(); i++) {
					buttons.add(new ButtonInfo(button_arr.optJSONObject(i)));
				}
			} catch (Exception e) {
			}
		}
	}
}
