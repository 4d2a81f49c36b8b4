/*
 * Connects a payment web page to native Google billing and reports the page's own payment outcomes
 * as billing broadcasts. The page calls clickOnAndroidForPaymentInfo with a product id. That sets
 * isBilling, shows a loading dialog, requests an order id from the game server, and then either
 * builds a GoogleWalletPay with this object as its finish handler or offers a retry dialog.
 * isBilling is cleared by onPayFinish or by cancelling the retry dialog, and while it is set it
 * blocks new purchase requests and closing the view. Success, failure, wait and cancel reports
 * from the page each send a broadcast with a distinct code.
 */
package com.cytalor.platform.js;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.CytalorBaseActivity;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.GoogleWalletPay;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.http.GetGooglePayOrderIdTask;

import org.json.JSONObject;

public class BillingJavaScriptInterface extends JavaScriptInterface implements
		GoogleWalletPay.OnPayFinishHandler {

	private BillingUtils billingUtils;

	/**
	 * Set on the UI thread when a purchase request starts. Cleared only by onPayFinish or by
	 * backing out of the retry dialog.
	 */
	private boolean isBilling = false;
	/**
	 * Set by the success, failure and wait handlers, but never by cancel. Read through
	 * hasAttempPay.
	 */
	private boolean attempPay = false;

	private String productId;

	public BillingJavaScriptInterface(CytalorBaseActivity activity,
			WebView webView, String sourceUrl, BillingUtils billingUtils) {
		super(activity, webView, sourceUrl);
		this.billingUtils = billingUtils;
	}

	/**
	 * The retry button calls startGooglePay again for the same product and leaves isBilling set.
	 * The cancel button clears isBilling so the page can request another purchase.
	 */
	private void showGetGooglePayOrderIdFailure(final String productId) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle("Alert")
				.setCancelable(false)
				.setMessage(
						LanguageUtil
								.getString(getActivity(),
										LanguageUtil.STRING_ID.tb_failed_to_init_order))
				.setPositiveButton(
						LanguageUtil.getString(getActivity(),
								LanguageUtil.STRING_ID.tb_try_again),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startGooglePay(productId);
							}
						})
				.setNegativeButton(
						LanguageUtil.getString(getActivity(),
								LanguageUtil.STRING_ID.tb_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isBilling = false;
							}
						}).create();
		dialog.setCanceledOnTouchOutside(false);
		// Clears the flag on a dialog cancel too, not only on the negative button, so it is not
		// left set.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isBilling = false;
			}
		});
		dialog.show();
	}

	/**
	 * The listener dismisses the loading dialog before it branches, so a failure never leaves two
	 * dialogs stacked.
	 */
	private void startGooglePay(final String productId) {
		final ProgressDialog loading = ProgressDialog.show(getActivity(), "",
				LanguageUtil.getString(getActivity(),
						LanguageUtil.STRING_ID.tb_dialog_message), true);
		loading.setCanceledOnTouchOutside(false);
		GetGooglePayOrderIdTask.OnGooglePayOrderIdGet listener = new GetGooglePayOrderIdTask.OnGooglePayOrderIdGet() {

			@Override
			public void onGetOrderId(boolean success, String orderId) {
				loading.dismiss();
				if (success) {
					// The GoogleWalletPay instance is not stored, so its result comes back only
					// through onPayFinish on this object.
					new GoogleWalletPay(getActivity(), billingUtils, productId,
							orderId, BillingJavaScriptInterface.this);
				} else {
					showGetGooglePayOrderIdFailure(productId);
				}
			}
		};
		Tools.getGooglePayOrderId(productId, CytalorGameSDK.getInstance()
				.getGameServer(getActivity()), getActivity(), listener);
	}

	@JavascriptInterface
	@Override
	public void clickOnAndroidForCloseView() {
		LogHelp.i("clickOnAndroidForCloseView");
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Closing is ignored while a native purchase is in flight, which keeps the
				// activity alive to receive onPayFinish.
				if (!isBilling) {
					getActivity().finish();
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForPayCancel(final String message) {
		LogHelp.i("clickOnAndroidForPayCancel");
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The whole body is inside the try, so malformed JSON sends no broadcast. Cancel
				// reports code 10003 with IabResult response 1.
				try {
					BillingResult billingResult = BillingResult
							.fromJson(new JSONObject(message));
					IabResult result = new IabResult(1, "");
					Tools.sendBillingBroadcast(getActivity(), "third_party",
							null, result, 10003, billingResult);
				} catch (Exception e) {

				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForPayFail(final String message) {
		LogHelp.i("clickOnAndroidForPayFail", message);
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Unlike cancel, the broadcast still goes out when parsing fails, carrying an
				// empty BillingResult. It uses code 10002 and response 6.
				attempPay = true;
				IabResult result = new IabResult(6, "");
				BillingResult billingResult = new BillingResult();
				try {
					billingResult = BillingResult.fromJson(new JSONObject(
							message));
				} catch (Exception e) {

				}
				Tools.sendBillingBroadcast(getActivity(), "third_party", null,
						result, 10002, billingResult);
				if (CytalorGameSDK.getInstance().isClosePaymentView()) {
					getActivity().finish();
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForPaySuccess(final String message) {
		LogHelp.i("clickOnAndroidForPaySuccess", message);
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// attempPay is set before parsing, so it stays true even if the JSON is malformed
				// and no broadcast is sent. Price, currency and description are copied into the
				// Purchase, which is sent with code 10001 and response 0.
				try {
					attempPay = true;
					BillingResult billingResult = BillingResult
							.fromJson(new JSONObject(message));
					Purchase purchase = new Purchase();
					purchase.setmPrice(billingResult.price);
					purchase.setmPrice_currency_code(billingResult.currency);
					purchase.setmDesc(billingResult.product_desc);
					IabResult result = new IabResult(0, "");
					Tools.sendBillingBroadcast(getActivity(), "third_party",
							purchase, result, 10001, billingResult);
					if (CytalorGameSDK.getInstance().isClosePaymentView()) {
						getActivity().finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForPayWait(final String message) {
		LogHelp.i("clickOnAndroidForPayWait");
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Set before parsing, as on success. Wait sends code 10004 with a null purchase
				// and a null IabResult.
				attempPay = true;
				try {
					BillingResult billingResult = BillingResult
							.fromJson(new JSONObject(message));
					Tools.sendBillingBroadcast(getActivity(), "third_party",
							null, null, 10004, billingResult);
				} catch (Exception e) {

				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForPaymentInfo(final String product_Id) {
		LogHelp.i("clickOnAndroidForPaymentInfo", product_Id);
		// A request is dropped while a purchase is already in progress.
		if (!isBilling) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					isBilling = true;
					productId = product_Id;
					startGooglePay(product_Id);
				}
			});
		}
	}

	public boolean hasAttempPay() {
		return attempPay;
	}

	@Override
	public void onPayFinish() {
		isBilling = false;
		// Ends the billing state so the page can start another purchase or close the view.
		if (CytalorGameSDK.getInstance().isClosePaymentView()) {
			getActivity().finish();
		}
	}
}
