/*
 * Holds a navigation button's title, URL and type read from JSON. Each field stays null when its
 * key is missing and cannot be changed after construction.
 */
package com.cytalor.platform.bean;

import org.json.JSONObject;

public class NavButtonInfo {

	private String button_title;
	private String button_url;
	private String type;
	
	public NavButtonInfo(JSONObject json){
		
		if(json.has("button_title")){
			button_title = json.optString("button_title");
		}
		
		if(json.has("button_url")){
			button_url = json.optString("button_url");
		}
		
		if(json.has("type")){
			type = json.optString("type");
		}
	}

	public String getButton_title() {
		return button_title;
	}

	public String getButton_url() {
		return button_url;
	}

	public String getType() {
		return type;
	}
	
}
