/*
 * Carries a product's id, description, price and currency, built either from a JSON reply through
 * fromJson or from a Parcel through CREATOR, so it can pass between Android components. Fields
 * start as empty strings, with price as the string "0", and keep those defaults when a key is
 * absent.
 */
package com.cytalor.platform.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BillingResult implements Parcelable {
	public String product_id = "";
	public String product_desc = "";
	public String price = "0";
	public String currency = "";

	/**
	 * Only keys that are present overwrite the defaults. Price stays a string, so a numeric JSON
	 * value comes back as its text; for example, 4.99 becomes "4.99".
	 */
	public static BillingResult fromJson(JSONObject json) {
		BillingResult objRet = new BillingResult();
		try {
			if (json.has("product_id")) {
				objRet.product_id = json.optString("product_id");
			}
			if (json.has("product_desc")) {
				objRet.product_desc = json.optString("product_desc");
			}
			if (json.has("price")) {
				objRet.price = json.optString("price");
			}

			if (json.has("currency")) {
				objRet.currency = json.optString("currency");
			}
		} catch (Exception e) {
		}
		return objRet;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in createFromParcel, or values land in
		// the wrong fields.
		dest.writeString(product_id);
		dest.writeString(product_desc);
		dest.writeString(price);
		dest.writeString(currency);
	}

	public static final Parcelable.Creator<BillingResult> CREATOR = new Parcelable.Creator<BillingResult>() {

		@Override
		public BillingResult createFromParcel(Parcel source) {
			BillingResult obj = new BillingResult();
			obj.product_id = source.readString();
			obj.product_desc = source.readString();
			obj.price = source.readString();
			obj.currency = source.readString();
			return obj;
		}

		@Override
		public BillingResult[] newArray(int size) {
			return new BillingResult[size];
		}
	};

}
