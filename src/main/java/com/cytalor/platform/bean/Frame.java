/*
 * Holds five strings read from a JSON object: back, icon, font color, background and title. Each
 * is left null when its key is absent and can only be read afterwards, through getters.
 */
package com.cytalor.platform.bean;

import org.json.JSONObject;

public class Frame {
	
	private String back;
	private String icon;
	private String font_color;
	private String bg;
	private String title;
	
	public Frame(JSONObject json){
		if(json.has("back")){
			back = json.optString("back");
		}
		
		if(json.has("icon")){
			icon = json.optString("icon");
		}
		
		if(json.has("font_color")){
			font_color = json.optString("font_color");
		}
		
		if(json.has("bg")){
			bg = json.optString("bg");
		}
		
		if(json.has("title")){
			title = json.optString("title");	
		}
	}

	public String getBack() {
		return back;
	}

	public String getIcon() {
		return icon;
	}

	public String getFontColor() {
		return font_color;
	}

	public String getBg() {
		return bg;
	}

	public String getTitle() {
		return title;
	}


}
