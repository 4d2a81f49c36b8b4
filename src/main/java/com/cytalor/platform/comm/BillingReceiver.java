/*
 * Passes purchase outcomes broadcast within the app to a BillingResultListener. The constructor
 * registers the receiver, so onDestory must be called later to unregister it. onReceive branches
 * on the pay-type extra. Google results carry a serialized Purchase and IabResult, while
 * third-party results carry an int status and a parcelable BillingResult. A successful purchase of
 * either kind is reported as a purchase event with revenue in USD before the listener is called.
 * Unknown pay types are ignored.
 */
package com.cytalor.platform.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.AppflyerEvent;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.BillingStatus;
import com.cytalor.platform.listener.BillingResultListener;

import java.util.HashMap;
import java.util.Map;

public class BillingReceiver extends BroadcastReceiver{

	private Context context;
	private BillingResultListener billingResultListener;

	public BillingReceiver(Context context,BillingResultListener billingResultListener){
		this.context = context;
		this.billingResultListener = billingResultListener;
		registerReceiver();
	}

	/**
	 * The action is the package name plus BILLING_ACTION. On TIRAMISU (Android 13) and later,
	 * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; earlier versions use the
	 * two-argument overload.
	 */
	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(context.getPackageName() + Constants.BILLING_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, intentFilter);
		}
	}
	
	/**
	 * Maps billing codes to BillingStatus. Any unrecognised value, for example 0, becomes CANCEL,
	 * the same as an explicit BILLING_CANCEL.
	 */
	private BillingStatus getStatus(int status){
		BillingStatus s;
		switch (status) {
		case Constants.BILLING_SUCCESS:
			s = BillingStatus.SUCCESS;
			break;
		case Constants.BILLING_CANCEL:
			s = BillingStatus.CANCEL;
			break;
		case Constants.BILLING_FAIL:
			s = BillingStatus.FAIL;
			break;
		case Constants.BILLING_WAIT:
			s = BillingStatus.WAIT;
			break;
		default:
			s = BillingStatus.CANCEL;
			break;
		}
		return s;
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered. That
	 * exception is swallowed here, so a second call has no effect.
	 */
	public void onDestory(){
		try{
			context.unregisterReceiver(this);
		}catch(Exception e){
		}
	}

	@Override
	public void onReceive(Context receiverContext, Intent intent) {
		String pay_type = intent.getStringExtra(Constants.KEY_PAY_TYPE);

		if(Constants.PAY_TYPE_GOOGLE.equals(pay_type)){
			// Both objects are read under literal keys, which the sending side must match exactly.
			Purchase purchase = (Purchase)intent.getSerializableExtra("purchase");
			IabResult iabResult = (IabResult)intent.getSerializableExtra("IabResult");

			Log.i("AndroidTest","google pay type result " + iabResult.isSuccess());
			if(purchase != null){
				Log.i("AndroidTest","price is " + purchase.getmPrice());
			}
			if(iabResult.isSuccess()){
						Map<String, Object> eventValues = new HashMap<String, Object>();
						// Revenue is taken from the purchase's price field, with the currency
						// fixed to USD.
						eventValues.put("af_revenue", purchase.getmPrice());
						eventValues.put("af_currency", "USD");
						Log.i("AndroidTest","upload purchase event interface 01");
						CytalorGameSDK.getInstance().reportEvent(AppflyerEvent.PURCHASE_EVENT, eventValues);

			}


			billingResultListener.billingResult(purchase,iabResult);
		}else if(Constants.PAY_TYPE_THIRD_PARTY.equals(pay_type)){
			// A missing status extra defaults to BILLING_CANCEL, which getStatus turns into
			// CANCEL.
			int billing_status = intent.getIntExtra(Constants.KEY_BILLING_STATUS, Constants.BILLING_CANCEL);
			BillingResult ret = intent.getParcelableExtra(Constants.KEY_BILLING_RESULT);
			
			Log.i("AndroidTest","third party type result " + billing_status + "price is " + ret.price);

			if(billing_status == Constants.BILLING_SUCCESS){
				Map<String, Object> eventValues = new HashMap<String, Object>();
				eventValues.put("af_revenue", ret.price);
				eventValues.put("af_currency", "USD");
				Log.i("AndroidTest","upload purchase event interface 02");
				CytalorGameSDK.getInstance().reportEvent(AppflyerEvent.PURCHASE_EVENT,eventValues);
			}

			// The listener receives the mapped status and the BillingResult whether or not the
			// purchase event was reported.
			billingResultListener.thirdPartyBillingResult(getStatus(billing_status),ret);
		}
	}

}
