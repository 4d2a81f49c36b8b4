/*
 * Wraps Google Play's billing service for one-time products and reports every outcome as an
 * IabResult holding a Google Play response code. startSetup binds the service and stores its
 * interface in mService, which all later calls share. launchPurchaseFlow and handleActivityResult
 * run a purchase in two halves, linked by the stored request code and listener. queryInventory
 * collects owned purchases and product details into an Inventory, and queryInventoryAsync and
 * consumeAsync run work in the background. flagStartAsync and flagEndAsync let only one of
 * purchase, inventory refresh, consume or dispose run at a time, and a second start throws
 * IabAsyncInProgressException.
 */
package com.cytalor.android.trivialdrivesample.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.avazu.lib.async.PoolAsyncTask;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3) for one-time products.
 * Receipts are not verified here: the platform server checks the signature.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	/**
	 * Every call to the service sends this version, and startSetup checks that the service
	 * supports it for in-app items.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Every call sends only this item type, so purchases of any other type are never listed or
	 * bought here.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	// Google Play response codes
	private static final int RESPONSE_OK = 0;
	/**
	 * These codes are also used to build results for failures that the helper detects itself, such
	 * as a RemoteException, which maps to 6.
	 */
	private static final int RESPONSE_USER_CANCELED = 1;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	private static final int RESPONSE_ERROR = 6;

	// Google Play bundle keys
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * These keys must match what the service puts in its Bundles and Intents. If RESPONSE_CODE is
	 * missing, Bundle.getInt returns 0 and the reply reads as OK.
	 */
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Set by getPurchases when more owned items remain; queryPurchases sends it back to fetch the
	 * next page.
	 */
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	/**
	 * Request key that holds the SKUs whose details getSkuDetails should return.
	 */
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

	/**
	 * Used for the package name sent with each call and to bind and unbind the service.
	 */
	private Context mContext;
	/**
	 * Only when this is true does logDebug write anything.
	 */
	private boolean mDebugLog = false;

	/**
	 * Null until the service connects, and reset to null on disconnect and in dispose. The other
	 * methods use it without a null check, so call them only after setup has succeeded.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	/**
	 * Guard for the single running async operation. The name is kept only for the message when a
	 * second start is refused.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";

	/**
	 * Stored by launchPurchaseFlow so handleActivityResult can recognise its own result. A
	 * non-null listener means a flow is still waiting.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * base64PublicKey is not used: the signature is checked by the platform server, not here.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds Google Play's billing service and checks that it supports in-app products. The
	 * listener hears the outcome; 3 (billing unavailable) when the service can't be had.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// The setup outcome arrives from these callbacks after bindService has returned, not from
		// startSetup itself.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// After a disconnect, calls that use mService fail until the service connects
				// again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				// A null binder gives a null interface, which is reported as billing unavailable.
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try {
					// Any code other than 0 goes to the listener unchanged, so the caller sees the
					// service's own reason.
					int response = mService.isBillingSupported(API_VERSION,
							mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != RESPONSE_OK) {
						listener.onIabSetupFinished(new IabResult(response,
								"Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					// A RemoteException means the service process failed during the call, and it
					// is reported as a general error (6).
					listener.onIabSetupFinished(new IabResult(RESPONSE_ERROR,
							"RemoteException while setting up in-app billing."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// setPackage makes the intent explicit, which bindService requires from Android 5.0.
		serviceIntent.setPackage("com.android.vending");
		// When binding fails, onServiceConnected never runs, so the listener is called here,
		// synchronously, with code 3.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds the billing service. Throws if an async operation is still running.
	 */
	public void dispose() throws IabAsyncInProgressException {
		// Marking dispose as an async operation makes it throw while a purchase, refresh or
		// consume is still running.
		flagStartAsync("dispose");
		logDebug("Disposing.");
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// Dropping the listener makes any purchase result that arrives later return false from
		// handleActivityResult.
		mPurchaseListener = null;
		flagEndAsync();
	}

	/**
	 * Asks Google Play for the buy screen of sku and starts it for requestCode. The activity must
	 * pass its result to handleActivityResult, which calls listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		// The flag stays set until handleActivityResult runs. Each failure path below clears it
		// before calling the listener, so the listener can start another operation.
		flagStartAsync("launchPurchaseFlow");
		logDebug("Constructing buy intent for " + sku);
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
					sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != RESPONSE_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the buy screen starts so the result can be matched to this flow.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The activity gets the buy screen's result in onActivityResult with this requestCode
			// and must forward it to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
					new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR,
					"Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR,
					"Remote exception while starting purchase flow."), null);
		}
	}

	/**
	 * Finishes a purchase flow started by launchPurchaseFlow. Returns false if no flow is waiting
	 * for requestCode.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code is ignored and the flag is left set. For example, if 10001 is
		// stored and a result arrives with 5, this returns false.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// The listener and the flag are cleared before the callback, so a repeated result is
		// ignored and the callback may start the next operation.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// Cancellation is checked before null data, so a cancel with no data reports 1 (user
		// canceled), not 6.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(RESPONSE_USER_CANCELED, "User canceled.");
		} else if (data == null) {
			result = new IabResult(RESPONSE_ERROR, "Null data in purchase result.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(RESPONSE_ERROR, "Unknown purchase result code " + resultCode + ".");
		} else {
			// A missing response extra counts as OK, and the purchase data and signature then
			// decide the outcome.
			int responseCode = data.getIntExtra(RESPONSE_CODE, RESPONSE_OK);
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			logDebug("Purchase data: " + purchaseData + ", signature: " + dataSignature);
			if (responseCode != RESPONSE_OK) {
				result = new IabResult(responseCode, "Problem purchasing item.");
			} else if (purchaseData == null || dataSignature == null) {
				result = new IabResult(RESPONSE_ERROR, "Null purchase data or signature.");
			} else {
				try {
					// Malformed purchase JSON becomes code 6 with a null purchase.
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
					result = new IabResult(RESPONSE_OK, "Success.");
				} catch (JSONException e) {
					result = new IabResult(RESPONSE_ERROR, "Failed to parse purchase data.");
				}
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Queries owned in-app purchases and, if querySkuDetails, the details of moreItemSkus.
	 * moreSubsSkus is not used: the app sells no subscriptions.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
			List<String> moreSubsSkus) throws IabException {
		Inventory inv = new Inventory();
		try {
			// Owned items are queried first. A failure on either step throws IabException carrying
			// the service's code.
			int response = queryPurchases(inv);
			if (response != RESPONSE_OK) {
				throw new IabException(new IabResult(response,
						"Error refreshing inventory (querying owned items)."));
			}
			// Details are fetched only when asked for and the list is non-empty, so an empty list
			// makes no details call.
			if (querySkuDetails && moreItemSkus != null && !moreItemSkus.isEmpty()) {
				response = querySkuDetails(inv, moreItemSkus);
				if (response != RESPONSE_OK) {
					throw new IabException(new IabResult(response,
							"Error refreshing inventory (querying prices of items)."));
				}
			}
		} catch (RemoteException e) {
			throw new IabException(new IabResult(RESPONSE_ERROR,
					"Remote exception while refreshing inventory."), e);
		} catch (JSONException e) {
			throw new IabException(new IabResult(RESPONSE_ERROR,
					"Error parsing JSON response while refreshing inventory."), e);
		}
		return inv;
	}

	/**
	 * Runs queryInventory(false, null, null) in the background; listener is called on the main
	 * thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		// The flag is set before the task starts, so a second refresh or a consume started
		// meanwhile throws.
		flagStartAsync("refresh inventory");
		new PoolAsyncTask<Void, Void, IabResult>() {
			// Stays null when the query throws, so the listener then gets a failure result and a
			// null inventory.
			private Inventory inv;

			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					// Only owned purchases are queried here, with no product details.
					inv = queryInventory(false, null, null);
					return new IabResult(RESPONSE_OK, "Inventory refresh successful.");
				} catch (IabException e) {
					return e.getResult();
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				// The flag is cleared before the listener runs, so the listener can start a
				// consume at once.
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inv);
			}
		}.execute();
	}

	/**
	 * Consumes purchase in the background; listener is called on the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new PoolAsyncTask<Void, Void, IabResult>() {
			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					// The purchase is consumed by its token, and the service's code is passed
					// through unchanged.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(),
							purchase.getToken());
					if (response == RESPONSE_OK) {
						return new IabResult(response, "Successful consume of sku " + purchase.getSku());
					}
					return new IabResult(response, "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					return new IabResult(RESPONSE_ERROR,
							"Remote exception while consuming sku " + purchase.getSku());
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				flagEndAsync();
				listener.onConsumeFinished(purchase, result);
			}
		}.execute();
	}

	/** Adds the owned in-app purchases to inv; returns Google Play's response code. */
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		// Pages through owned items: the first call sends a null token, and the loop repeats while
		// the service returns a non-empty one. For example, two items with a token, then one item
		// with none, gives three purchases.
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(),
					ITEM_TYPE_INAPP, continueToken);
			int response = ownedItems.getInt(RESPONSE_CODE);
			// A failing page ends the loop with its code. Purchases from earlier pages stay in
			// inv, but queryInventory then throws.
			if (response != RESPONSE_OK) {
				return response;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The data and signature lists are paired by index.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				// Inventory keys purchases by SKU, so a later purchase of the same SKU replaces
				// the earlier one.
				inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return RESPONSE_OK;
	}

	/** Adds the details of skus to inv; returns Google Play's response code. */
	private int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
		Bundle querySkus = new Bundle();
		// The list is copied because a Bundle stores only an ArrayList here.
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(),
				ITEM_TYPE_INAPP, querySkus);
		int response = skuDetails.getInt(RESPONSE_CODE);
		if (response != RESPONSE_OK) {
			return response;
		}
		// One malformed entry throws JSONException and fails the whole details query.
		for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return RESPONSE_OK;
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		// The message names both operations, for example "consume" refused while "refresh
		// inventory" runs.
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	private void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		// Clears the flag whichever operation set it, so calling it twice does no harm.
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	/** Thrown when an operation starts while another async operation is in progress. */
	public static class IabAsyncInProgressException extends Exception {
		private static final long serialVersionUID = 1L;

		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * On failure the purchase passed to the listener is null.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * On failure the inventory passed to the listener is null.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
