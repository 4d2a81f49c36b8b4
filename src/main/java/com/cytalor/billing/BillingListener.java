package com.cytalor.billing;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;

/**
 * Receives the outcome of a purchase started through BillingUtils.pay.
 */
public interface BillingListener {
	public void billingResult(Purchase purchase, IabResult result);
}
