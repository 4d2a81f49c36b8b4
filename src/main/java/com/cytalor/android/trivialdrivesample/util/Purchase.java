package com.cytalor.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One purchase: either a Google Play receipt (JSON plus signature) or, for web payments, an
 * empty purchase that only carries the platform's price fields.
 */
public class Purchase implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mItemType;
	private String mOrderId;
	private String mSku;
	private String mDeveloperPayload;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;

	/** Price fields filled in by the platform after the payment is confirmed. */
	private String mPrice;
	private String mPrice_currency_code;
	private String mDesc;

	public Purchase() {
	}

	/**
	 * Parses the purchase JSON Google Play returns (INAPP_PURCHASE_DATA).
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("token", o.optString("purchaseToken"));
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getmPrice() {
		return mPrice;
	}

	public void setmPrice(String price) {
		mPrice = price;
	}

	public void setmPrice_currency_code(String price_currency_code) {
		mPrice_currency_code = price_currency_code;
	}

	public void setmDesc(String desc) {
		mDesc = desc;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + mItemType + ", sku:" + mSku + ", orderId:" + mOrderId
				+ ", price:" + mPrice + " " + mPrice_currency_code + ", desc:" + mDesc + "): "
				+ mOriginalJson;
	}
}
