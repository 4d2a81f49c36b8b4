/*
 * Resends a payment record saved by PostPaymentTask to the payment server, and deletes the
 * record's file once the server accepts it. The constructor parses the record. doInBackground
 * posts the record's fields with the common parameters. onPostExecute maps the reply status to
 * onPostResult(success, type).
 */
package com.cytalor.platform.http;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class RePostPaymentTask extends PoolAsyncTask<Void, Void, JSONObject> {

	private Context context;
	private Dialog dialog;
	private OnPostListener onPostListener;

	private final String separator = "*=*";
	private String appid;
	private String uid;
	private String token;
	private String paymentInfo;
	private String skudetails;
	private String signture;
	private String backUrl;
	private String orderId;
	private File file;

	public RePostPaymentTask(Context context, OnPostListener onPostListener,
			String record, File file) {
		this.context = context;
		this.onPostListener = onPostListener;
		// Splits on "#=#", the delimiter PostPaymentTask writes. A record needs at least six
		// fields or the indexing below throws. The back URL (index 6) and order id (index 7) are
		// optional and stay null in shorter records.
		String[] values = record.split("#=#");
		this.appid = values[0];
		this.uid = values[1];
		this.token = values[2];
		this.paymentInfo = values[3];
		this.skudetails = values[4];
		this.signture = values[5];
		if (values.length >= 7) {
			this.backUrl = values[6];
		}
		if (values.length >= 8) {
			this.orderId = values[7];
		}
		this.file = file;

		LogHelp.i("appid", appid);
		LogHelp.i("uid", uid);
		LogHelp.i("paymentInfo", paymentInfo);
		LogHelp.i("skudetails", skudetails);
		LogHelp.i("signture", signture);
		LogHelp.i("backUrl", backUrl);
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("pay_uid", uid);
		hm.put("PurchaseInfo", paymentInfo);
		hm.put("signture", signture);
		hm.put("back_url", backUrl);
		hm.put("order_id", orderId);
		hm = Tools.appendParams(hm, context);
		return HttpTools.httpPost(context, UrlManager.getHttpPostPayment(), hm);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (result != null) {
			try {
				int status = result.getInt("status");
				// Status 200 gives (true, 1) and status 201 gives (true, 0), and both delete the
				// record file. Any other status, a JSON error or no reply gives (false, 0) and
				// leaves the file in place.
				if (status == 200) {
					// success
					if (file != null) {
						file.delete();
					}
					onPostListener.onPostResult(true, 1);
				} else if (status == 201) {
					if (file != null) {
						file.delete();
					}
					onPostListener.onPostResult(true, 0);
				} else {
					// failed
					onPostListener.onPostResult(false, 0);
				}
			} catch (JSONException e) {
				// failed
				onPostListener.onPostResult(false, 0);
				e.printStackTrace();
			}
		} else {
			// no answer: failed
			onPostListener.onPostResult(false, 0);
		}
		super.onPostExecute(result);
	}

	public static interface OnPostListener {
		public void onPostResult(boolean success, int type);
	}

}
