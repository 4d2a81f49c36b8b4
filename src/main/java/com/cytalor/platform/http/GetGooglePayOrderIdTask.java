/*
 * Asks the server for an order id for a pay id and return URL, then reports the outcome through
 * OnGooglePayOrderIdGet. doInBackground posts pay_id and back_url together with the common
 * parameters from Tools.appendParams. onPostExecute checks the JSON reply and calls onGetOrderId
 * with either the order id or a failure.
 */
package com.cytalor.platform.http;

import android.content.Context;
import android.text.TextUtils;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.HashMap;

import org.json.JSONObject;

public class GetGooglePayOrderIdTask extends PoolAsyncTask<Void, Void, JSONObject> {

	private Context context;
	private String payId;
	private OnGooglePayOrderIdGet callback;
	private String backUrl;

	public GetGooglePayOrderIdTask(String payId, String backUrl, Context context,
			OnGooglePayOrderIdGet callback) {
		this.payId = payId;
		this.backUrl = backUrl;
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Forwards to the callback only when one was given, so the task can run without a listener.
	 */
	private void onGetOrderId(boolean success, String orderId) {
		if (callback != null) {
			callback.onGetOrderId(success, orderId);
		}
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("pay_id", payId);
		hm.put("back_url", backUrl);
		hm = Tools.appendParams(hm, context);
		return HttpTools.httpPost(context, UrlManager.getGooglePayOrderId(), hm);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (result == null) {
			LogHelp.i("result null");
			// Every failure path passes an empty string, not null, as the order id.
			onGetOrderId(false, "");
			return;
		}
		// optInt yields 0 when status is missing, so a reply without a status counts as a failure.
		int statusCode = result.optInt("status");
		if (statusCode != 200) {
			// error return
			LogHelp.i("statusCode not 200");
			onGetOrderId(false, "");
		} else {
			try {
				// If data is absent, optJSONObject returns null and the next line throws; the
				// catch below turns that into a failure report.
				JSONObject data = result.optJSONObject("data");
				String orderId = data.optString("orderId");
				if (!TextUtils.isEmpty(orderId)) {
					onGetOrderId(true, orderId);
				} else {
					// error orderId
					LogHelp.i("orderId empty");
					onGetOrderId(false, "");
				}
			} catch (Exception e) {
				// exception
				e.printStackTrace();
				LogHelp.i("got exception");
				onGetOrderId(false, "");
			}
		}
	}

	public static interface OnGooglePayOrderIdGet {
		public void onGetOrderId(boolean success, String orderId);
	}

}
