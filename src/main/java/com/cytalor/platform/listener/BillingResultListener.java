package com.cytalor.platform.listener;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.BillingStatus;

/**
 * Receives the outcome of a Google Play purchase, or of a third-party (web) payment.
 */
public interface BillingResultListener {
	public void billingResult(Purchase purchase, IabResult result);

	public void thirdPartyBillingResult(BillingStatus status, BillingResult result);
}
