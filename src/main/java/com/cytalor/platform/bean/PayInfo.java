/*
 * Mutable holder for two int counts, a type string and a SkuDetails, set and read through paired
 * getters and setters with no checks. The ints default to 0 and the other fields to null until
 * they are set.
 */
package com.cytalor.platform.bean;

import com.cytalor.android.trivialdrivesample.util.SkuDetails;

public class PayInfo {
	private int CurrencyNum;
	private String type;
	private int gCurrencyNum;
	private SkuDetails skuDetails;
	
	public int getCurrencyNum() {
		return CurrencyNum;
	}
	public void setCurrencyNum(int currencyNum) {
		CurrencyNum = currencyNum;
	}
	public int getGcurrencyNum() {
		return gCurrencyNum;
	}
	public SkuDetails getSkuDetails() {
		return skuDetails;
	}
	public String getType() {
		return type;
	}
	public void setGcurrencyNum(int gCurrencyNum) {
		this.gCurrencyNum = gCurrencyNum;
	}
	public void setSkuDetails(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	
}
