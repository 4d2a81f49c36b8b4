/*
 * Parses one product entry from Google Play's details list and keeps the raw JSON for toString.
 */
package com.cytalor.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one product as Google Play lists it (an entry of DETAILS_LIST).
 */
public class SkuDetails {
	private String mSku;
	private String mType;
	private String mPrice;
	private String mTitle;
	private String mDescription;
	private String mJson;

	/**
	 * Only malformed JSON throws. optString gives "" for a missing field, so an entry without
	 * productId is keyed under "" in Inventory.
	 */
	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "SkuDetails(sku:" + mSku + ", type:" + mType + ", price:" + mPrice + ", title:"
				+ mTitle + ", description:" + mDescription + "): " + mJson;
	}
}
