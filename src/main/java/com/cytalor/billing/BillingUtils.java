/*
 * Wraps an IabHelper billing helper around one Context so callers can read SKU details, buy a
 * product and consume what they own. The constructor starts helper setup in the background, and
 * iap_is_ok becomes true only when that setup succeeds. Until then, pay reports response 3 to its
 * listener, queryPurchase shows a toast and both getSkuDetail methods return null. pay stores the
 * product id and the listener, and the purchase callbacks read them later to consume the item and
 * report the outcome. pay casts the context to Activity, so the context must be an Activity for
 * purchases.
 */
package com.cytalor.billing;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.cytalor.android.trivialdrivesample.util.IabException;
import com.cytalor.android.trivialdrivesample.util.IabHelper;
import com.cytalor.android.trivialdrivesample.util.IabHelper.IabAsyncInProgressException;
import com.cytalor.android.trivialdrivesample.util.IabHelper.QueryInventoryFinishedListener;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Inventory;
import com.cytalor.android.trivialdrivesample.util.Purchase;

import java.util.ArrayList;

public class BillingUtils {
	private final static String TAG = "AndroidTest";
	
	private Context context;
	private IabHelper mHelper;
	/**
	 * Request code passed with every purchase flow that pay launches.
	 */
	public static final int RC_REQUEST = 10001;

	/**
	 * Set to true only by a successful setup callback while mHelper is non-null; nothing shown
	 * here sets it back to false, not even onDestory.
	 */
	public boolean iap_is_ok = false;

	/**
	 * Set just before a consume that starts from an inventory query, and cleared when any consume
	 * finishes; nothing else here reads it.
	 */
	private boolean isQueryInventoryAsync = false;

	/**
	 * Replaced by the package name in initHelper and sent as the developer payload of each
	 * purchase.
	 */
	private String payload = "";
	/**
	 * Written by pay and read later by the async listeners, so a second pay before the first
	 * finishes sends both callbacks to the newer product and listener.
	 */
	private String productId;
	private BillingListener billingListener;
	/**
	 * Reused by the single-SKU getSkuDetail, which clears it on each call.
	 */
	private ArrayList<String> skus = new ArrayList<String>();

	/**
	 * Setup finishes asynchronously, so iap_is_ok is still false when this constructor returns and
	 * early calls take the "unavailable" paths.
	 */
	public BillingUtils(Context context) {
		this.context = context;
		initHelper();
		Log.i(TAG, "init BillingUtils --- ");
	}

	/**
	 * Reads the text from the default shared preferences, falling back to "Billing Unavailable"
	 * when the key is absent.
	 */
	private String getGooglePlayUnavailable(Context cxt) {
		return PreferenceManager.getDefaultSharedPreferences(cxt).getString("tb_billing_unavailable", "Billing Unavailable");
	}

	public IabHelper IabHelper() {
		return mHelper;
	}

	/**
	 * Runs a blocking inventory query with details for this one SKU; returns null when billing is
	 * not ready or the query throws IabException.
	 */
	public Inventory getSkuDetail(String sku) {
		skus.clear();
		skus.add(sku);
		if (iap_is_ok) {
			try {
				Inventory inven = mHelper.queryInventory(true, skus, null);
				if (inven != null && inven.getSkuDetails(sku) != null) {
					Log.i("SkuDetail", "------" + inven.getSkuDetails(sku).toString());
				} else {
					Log.i("SkuDetail", "------" + inven);
				}
				return inven;
			} catch (IabException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Queries details for the whole list, but the log line checks the stored productId rather than
	 * any entry in the list.
	 */
	public Inventory getSkuDetail(ArrayList<String> skus) {
		if (iap_is_ok) {
			try {
				Inventory inven = mHelper.queryInventory(true, skus, null);
				if (inven != null && inven.getSkuDetails(productId) != null) {
					Log.i("SkuDetail", "------" + inven.getSkuDetails(productId).toString());
				} else {
					Log.i("SkuDetail", "------" + inven);
				}
				return inven;
			} catch (IabException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Uses the package name as the payload, then creates a new helper and starts its setup; the
	 * callback alone decides iap_is_ok.
	 */
	public void initHelper() {
		payload = context.getPackageName();
		mHelper = new IabHelper(this.context, "");
		mHelper.enableDebugLogging(false);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// If onDestory cleared mHelper before setup finished, the flag stays false.
				if (!result.isSuccess() || mHelper == null)
					return;
				iap_is_ok = true;
			}
		});
	}

	/**
	 * Disposes the helper and drops it even when disposal throws because an async operation is
	 * still running.
	 */
	public void onDestory() {
		if (mHelper != null)
			try {
				mHelper.dispose();
			} catch (IabAsyncInProgressException e) {
				Log.e(TAG, "IabAsyncInProgressException happen in QueryInventoryFinishedListener :" + e.toString());
				e.printStackTrace();
				
			}
		mHelper = null;
		isQueryInventoryAsync = false;
	}

	public void pay(String productId, BillingListener billingListener) {
		this.productId = productId;
		this.billingListener = billingListener;

		if (iap_is_ok) {
			try {
				// Purchase results arrive in mPurchaseFinishedListener.
				mHelper.launchPurchaseFlow((Activity) context, productId, RC_REQUEST, mPurchaseFinishedListener, payload);
			} catch (IabAsyncInProgressException e) {
				Log.e(TAG, "IabAsyncInProgressException happen in pay :" + e.toString());
				e.printStackTrace();
			}

		} else {
			Log.d(TAG, "pay in 11111 --- ");
			// 3: billing unavailable
			billingListener.billingResult(null, new IabResult(3, ""));
		}

	}
	/**
	 * Inventory results go to mQueryInventoryFinishedListener, which looks only at the purchase
	 * for the productId set by the last pay.
	 */
	public void queryPurchase() {
		if (iap_is_ok) {
			try {
				mHelper.queryInventoryAsync(this.mQueryInventoryFinishedListener);
			} catch (IabAsyncInProgressException e) {
				Log.e(TAG, "IabAsyncInProgressException happen in queryPurchase :" + e.toString());
				e.printStackTrace();
				
			}
		} else {
			Toast.makeText(this.context, getGooglePlayUnavailable(this.context), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * On success, looks up the purchase for productId. If it is absent or fails the payload check,
	 * the result message is shown as a toast; otherwise the purchase is consumed. billingListener
	 * is not called on any path here.
	 */
	QueryInventoryFinishedListener mQueryInventoryFinishedListener = new QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isSuccess()) {
				Purchase modie = inv.getPurchase(BillingUtils.this.productId);
				if ((modie == null) || (!BillingUtils.this.verifyDeveloperPayload(modie))) {
					Toast.makeText(BillingUtils.this.context, result.getMessage(), Toast.LENGTH_SHORT).show();
				} else { // the item is owned, consume it
					Log.i("Billing", "------We have item. Consuming it." + modie);
					BillingUtils.this.isQueryInventoryAsync = true;
					try {
						BillingUtils.this.mHelper.consumeAsync(inv.getPurchase(BillingUtils.this.productId), BillingUtils.this.mConsumeFinishedListener);
					} catch (IabAsyncInProgressException e) {
						Log.e(TAG, "IabAsyncInProgressException happen in QueryInventoryFinishedListener :" + e.toString());
						e.printStackTrace();
						
					}
				}
			} else {
				Toast.makeText(BillingUtils.this.context, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Only logs the outcome and clears the flag; consume results never reach billingListener.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.i("Billing", "------Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (BillingUtils.this.isQueryInventoryAsync)
				BillingUtils.this.isQueryInventoryAsync = false;
		}
	};
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			IabResult resulte = result;

			Log.i(TAG, "------Purchase finished: " + resulte + ", purchase: " + purchase);

			if (resulte.isFailure()) {
				Log.d(TAG, "purchase false -----");
				// 7: item already owned
				if (resulte.getResponse() == 7) {
					try {
						// Queries inventory so the already owned item is consumed through
						// mQueryInventoryFinishedListener; billingListener gets no call on this
						// path.
						BillingUtils.this.mHelper.queryInventoryAsync(BillingUtils.this.mQueryInventoryFinishedListener);
					} catch (IabAsyncInProgressException e) {
						Log.e(TAG, "IabAsyncInProgressException happen in OnIabPurchaseFinishedListener failed:" + e.toString());
						e.printStackTrace();
						
					}
				} else {
					BillingUtils.this.billingListener.billingResult(purchase, resulte);
				}
			} else {
				Purchase purchasee = purchase;

				// A successful purchase with a different SKU is neither consumed nor reported.
				if (purchase.getSku().equals(BillingUtils.this.productId)) {
					Log.d(TAG, "purchase success and has the same productId");

					try {
						BillingUtils.this.mHelper.consumeAsync(purchasee, BillingUtils.this.mConsumeFinishedListener);
					} catch (IabAsyncInProgressException e) {
						Log.e(TAG, "IabAsyncInProgressException happen in OnIabPurchaseFinishedListener success:" + e.toString());
						e.printStackTrace();
					}
					// Reported as soon as consumption has been started, before it finishes, and
					// even if consumeAsync threw.
					BillingUtils.this.billingListener.billingResult(purchase, resulte);
				}
			}

		}

	};

	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return true;
	}

}
