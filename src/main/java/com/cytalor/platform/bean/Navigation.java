/*
 * Parses the navigation configuration JSON: a version code, a font color, optional icon and
 * background images held by the nested NavigationIcon and NavigationBg, and a list of NavItemInfo
 * entries. The list is sorted by each item's position right after parsing, so getNavigation
 * returns it in ascending position order. The getters return the internal list itself, not a copy.
 */
package com.cytalor.platform.bean;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class Navigation {

	private String version_code;
	private String font_color;
	private NavigationIcon navigation_icon;
	private NavigationBg navigation_bg;
	private ArrayList<NavItemInfo> navigation;

	/**
	 * version_code and font_color default to empty strings. The icon and background stay null when
	 * their keys are absent or hold no JSON object.
	 */
	public Navigation(JSONObject json) {
		// The list is created first, so it is never null, even without a navigation key.
		navigation = new ArrayList<NavItemInfo>();
		if (json.has("version_code")) {
			version_code = json.optString("version_code");
		} else {
			version_code = "";
		}

		if (json.has("font_color")) {
			font_color = json.optString("font_color");
		} else {
			font_color = "";
		}

		if (json.optJSONObject("navigation_icon") != null) {
			navigation_icon = new NavigationIcon(json.optJSONObject("navigation_icon"));
		}

		if (json.optJSONObject("navigation_bg") != null) {
			navigation_bg = new NavigationBg(json.optJSONObject("navigation_bg"));
		}

		if (json.has("navigation")) {
			JSONArray nav_array;
			try {
				nav_array = json.optJSONArray("navigation");
				// If building an item throws, the catch below ends parsing: items already added
				// stay in the list, but Collections.sort is skipped.
				for (int i = 0; i < nav_array.length(); i++) {
					navigation.add(new NavItemInfo(nav_array.optJSONObject(i)));
				}
				// Positions 2, 0, 1 come out as 0, 1, 2. Equal positions keep their parsed order,
				// because Collections.sort is stable.
				Collections.sort(navigation);
			} catch (Exception e) {
			}
		}
	}

	public String getFontColor() {
		return font_color;
	}

	public ArrayList<NavItemInfo> getNavigation() {
		return navigation;
	}


	public NavigationBg getNavigationBg() {
		return navigation_bg;
	}

	public NavigationIcon getNavigationIcon() {
		return navigation_icon;
	}

	public String getVersionCode() {
		return version_code;
	}
	
	/**
	 * Holds the navigation background image URL, which is empty when pic_url is missing.
	 */
	public static class NavigationBg {
		private String pic_url;
		
		public NavigationBg(JSONObject json){
			if(json.has("pic_url")){
				pic_url = json.optString("pic_url");
			}else{
				pic_url = "";
			}
		}

		public String getPicUrl() {
			return pic_url;
		}

	}

	/**
	 * Same shape as NavigationBg, but for the icon image.
	 */
	public static class NavigationIcon {
		private String pic_url;

		public NavigationIcon(JSONObject json) {
			if (json.has("pic_url")) {
				pic_url = json.optString("pic_url");
			} else {
				pic_url = "";
			}
		}

		public String getPicUrl() {
			return pic_url;
		}
	}

}
