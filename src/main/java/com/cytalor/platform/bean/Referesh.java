/*
 * Holds the up and down strings read from JSON, each null when its key is absent.
 */
package com.cytalor.platform.bean;

import org.json.JSONObject;

public class Referesh {
	
	private String up;
	private String down;
	
	public Referesh(JSONObject json){
		
		if(json.has("up")){
			up = json.optString("up");
		}
		
		if(json.has("down")){
			down = json.optString("down");
		}

	}

	public String getDown() {
		return down;
	}

	public String getUp() {
		return up;
	}
	
}
