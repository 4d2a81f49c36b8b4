/*
 * Parses a navigation dialog's title, message and buttons from JSON, turning each element of the
 * buttons array into a NavButtonInfo in array order. Title and message stay null when absent,
 * while the list is created first, so it is empty rather than null without buttons.
 */
package com.cytalor.platform.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavDialogInfo {

	private String title;
	private String message;
	private ArrayList<NavButtonInfo> buttons;

	public NavDialogInfo(JSONObject json) {
		buttons = new ArrayList<NavButtonInfo>();

		if (json.has("title")) {
			title = json.optString("title");
		}

		if (json.has("message")) {
			message = json.optString("message");
		}

		if (json.has("buttons")) {
			JSONArray array = json.optJSONArray("buttons");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					// Each element is wrapped on its own, so a failing entry is skipped and later
					// ones are still added.
					try {
						buttons.add(new NavButtonInfo(array.optJSONObject(i)));
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public ArrayList<NavButtonInfo> getButton() {
		return buttons;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

}
