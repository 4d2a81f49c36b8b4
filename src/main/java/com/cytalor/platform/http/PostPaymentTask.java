/*
 * Sends a completed in-app purchase to the payment server and reports the result through
 * OnPostListener. doInBackground posts the uid, purchase JSON, signature, order id and game server
 * URL along with the common parameters. On status 200, onPostExecute copies the price, currency
 * and description from the reply into the Purchase. On any failure it reports null with an
 * IabResult, writes a record of the purchase to a private file, and asks CheckBillingHandler to
 * check the saved-file directory.
 */
package com.cytalor.platform.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.billing.CheckBillingHandler;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PostPaymentTask extends PoolAsyncTask<Void, Void, JSONObject> {

	private Context context;
	private OnPostListener onPostListener;
	/**
	 * Field delimiter for the saved record. RePostPaymentTask splits on the same "#=#" string, so
	 * changing it here breaks that parse.
	 */
	private final String separator = "#=#";
	private Purchase purchase;
	private String orderId;

	public PostPaymentTask(Context context, OnPostListener onPostListener,
			Purchase purchase, String orderId) {
		this.context = context;
		this.onPostListener = onPostListener;
		this.purchase = purchase;
		this.orderId = orderId;
	}

	/**
	 * Writes one record per failed post into a tbg_payment directory beside the app's files
	 * directory, naming the file by the current millisecond time. The fields are, at indices 0 to
	 * 7: app id, uid, token, original purchase JSON, the fixed text "getSkuDetails", signature,
	 * game server URL and order id. This is the order in which RePostPaymentTask reads them.
	 */
	private void saveFileToPrivate() {
		String path = context.getFilesDir().getParent() + File.separator
				+ "tbg_payment";
		new File(path).mkdirs();

		String fileName = "tbg_payment_" + String.valueOf(System.currentTimeMillis());
		fileName = path + File.separator + fileName;
		File f = new File(fileName);
		try {
			// "rwd" mode writes the file content synchronously to storage. IO errors are only
			// printed and are not reported to the caller.
			RandomAccessFile raf = new RandomAccessFile(f, "rwd");
			StringBuilder sb = new StringBuilder();
			sb.append(Tools.getAppId(context)).append(separator)
					.append(LoginUtil.getInstance().getUid(context)).append(separator)
					.append(LoginUtil.getInstance().getToken(context)).append(separator)
					.append(purchase.getOriginalJson()).append(separator)
					.append("getSkuDetails").append(separator)
					.append(purchase.getSignature()).append(separator)
					.append(CytalorGameSDK.getInstance().getGameServer(context)).append(separator)
					.append(orderId);
			raf.write(sb.toString().getBytes());
			raf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		Log.w("AndroidTest", "PostPaymentTsk 's doInbackground");
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("pay_uid", LoginUtil.getInstance().getUid(context));
		hm.put("PurchaseInfo", purchase.getOriginalJson());
		hm.put("signture", purchase.getSignature());
		hm.put("order_id", orderId);
		hm.put("back_url",
				CytalorGameSDK.getInstance().getGameServer(context));
		hm = Tools.appendParams(hm, context);

		LogHelp.i("pay_uid", hm.get("pay_uid"));
		LogHelp.i("PurchaseInfo", hm.get("PurchaseInfo"));
		LogHelp.i("signture", hm.get("signture"));
		LogHelp.i("back_url", hm.get("back_url"));

		LogHelp.i("uid", hm.get("uid"));
		LogHelp.i("app_id", hm.get("app_id"));
		LogHelp.i("type", hm.get("type"));
		LogHelp.i("device_id", hm.get("device_id"));
		LogHelp.i("imei", hm.get("imei"));
		LogHelp.i("msisdn", hm.get("msisdn"));
		LogHelp.i("language", hm.get("language"));
		LogHelp.i("os_version", hm.get("os_version"));
		LogHelp.i("manufacturer", hm.get("manufacturer"));
		LogHelp.i("sdkVersion", hm.get("sdkVersion"));

		return HttpTools.httpPost(context, UrlManager.getHttpPostPayment(), hm);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		Log.i("AndroidTest", "result from postPaymentTask is "
				+ result);

		if (result != null) {
			try {
				int status = result.getInt("status");
				if (status == 200) {
					// success
					if (!result.isNull("data")) {
						// data is read as a string and parsed again, so this works whether the
						// server sends a JSON object or a JSON-encoded string.
						JSONObject data = new JSONObject(result
								.getString("data"));
						// Missing fields get defaults: price "0", currency "USD" and an empty
						// description.
						String price = data.isNull("price") ? "0" : data
								.getString("price");
						String price_currency_code = data
								.isNull("price_currency_code") ? "USD" : data
								.getString("price_currency_code");
						String desc = data.isNull("desc") ? "" : data
								.getString("desc");
						purchase.setmPrice(price);
						purchase.setmPrice_currency_code(price_currency_code);
						purchase.setmDesc(desc);
					}
					// Success reports the Purchase with code 0 and an empty message, whether or
					// not data was present.
					onPostListener.onPostResult(purchase, new IabResult(0, ""));
				} else {
					// A non-200 status passes that status as the code, with the server's messages
					// text. If messages is missing, this line throws before reporting, and the
					// catch reports code 119 instead.
					onPostListener.onPostResult(null, new IabResult(status,
							result.getString("messages")));
					// The record is written to disk before CheckBillingHandler looks at the
					// directory, so the check can see it.
					saveFileToPrivate();
					CheckBillingHandler.getInstance(context).checkFileDir();
				}
			} catch (JSONException e) {
				onPostListener.onPostResult(null, new IabResult(119, ""));
				saveFileToPrivate();
				CheckBillingHandler.getInstance(context).checkFileDir();
				e.printStackTrace();
			}
		} else {
			// No reply at all is treated like a JSON error: it reports code 119 and then saves the
			// record.
			onPostListener.onPostResult(null, new IabResult(119, ""));
			saveFileToPrivate();
			CheckBillingHandler.getInstance(context).checkFileDir();
		}
		super.onPostExecute(result);
	}

	public static interface OnPostListener {
		public void onPostResult(final Purchase purchase, IabResult iabResult);
	};
}
