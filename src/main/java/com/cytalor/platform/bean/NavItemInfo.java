/*
 * Describes one navigation menu entry parsed from JSON: its sort position, name, web and picture
 * URLs, a type string and an optional nested NavDialogInfo. The type constants give three values,
 * "0", "1" and "2". Items are ordered by position, which Navigation relies on when it sorts its
 * list.
 */
package com.cytalor.platform.bean;

import org.json.JSONObject;

public class NavItemInfo implements Comparable<NavItemInfo> {
	public static final String NAV_ITEM_TYPE_WEB = "0";
	public static final String NAV_ITEM_TYPE_LOGOUT = "1";
	public static final String NAV_ITEM_TYPE_SMALL_WEB = "2";
	
	private int position;
	private String name;
	private String web_url;
	private String pic_url;
	private String type;
	private NavDialogInfo dialog;
	
	public NavItemInfo(JSONObject json){
		
		try {
			if(json.has("position"))
			{
				// position stays 0 when the key is absent, and optInt also gives 0 for a value it
				// cannot read as a number.
				position = json.optInt("position");
			}
		} catch (Exception e) {
		}
		
		if(json.has("name")){
			name = json.optString("name");
		}
		
		if(json.has("web_url")){
			web_url = json.optString("web_url");
		}
		
		if(json.has("pic_url")){
			pic_url = json.optString("pic_url");
		}
		
		if(json.has("type")){
			type = json.optString("type");
		}
		
		// dialog stays null when the key is absent or holds no JSON object.
		if(json.optJSONObject("dialog") != null){
			dialog = new NavDialogInfo(json.optJSONObject("dialog"));
		}
	}
	
	@Override
	public int compareTo(NavItemInfo another) {
		// Sorts in ascending position. For example, positions 3 and 1 give 2, so the item at 1
		// comes first.
		return this.position - another.position;
	}

	public NavDialogInfo getDialog() {
		return dialog;
	}

	public String getImageUrl() {
		return pic_url;
	}

	public String getName() {
		return name;
	}

	public int getPosition() {
		return position;
	}

	public String getType() {
		return type;
	}

	public String getWebUrl() {
		return web_url;
	}
	
}
