/*
 * Fetches the payment type for an order and stores the server's use_3rd value in LoginUtil. The
 * request is a GET. Its URL gets common parameters from Tools.Paramet, and then order_id,
 * transaction_id and err_msg are appended. Stored state changes only on a status 200 reply whose
 * use_3rd is not null.
 */
package com.cytalor.platform.http;

import android.annotation.SuppressLint;
import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.net.URLEncoder;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class GetPayTypeTask extends PoolAsyncTask<Void, Void, JSONObject> {

	private Context context;
	private String mOrderId;
	private String mTransactionId;
	private String mMsg;

	public GetPayTypeTask(Context context, String order_id,
			String transaction_id, String msg) {
		this.context = context;
		this.mOrderId = order_id;
		this.mTransactionId = transaction_id;
		this.mMsg = msg;
	}

	@Override
	protected JSONObject doInBackground(Void... voids) {
		String url = UrlManager.getPayType();
		url = Tools.Paramet(url, context);
		// Only err_msg is URL-encoded; for example, "card declined" becomes card+declined. The
		// order and transaction ids are appended as given.
		String orderUrl = url + "&order_id=" + mOrderId;
		String transactionUrl = orderUrl + "&transaction_id="
				+ mTransactionId;
		String msgUrl = transactionUrl + "&err_msg="
				+ URLEncoder.encode(mMsg);
		return HttpTools.httpGet(context, msgUrl);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			// A missing status, data or use_3rd key throws an exception that the catch below
			// prints, and the stored pay type stays as it was.
			if (result != null&&result.getInt("status")==200) {
				JSONObject json = result.getJSONObject("data");
				if(!json.isNull("use_3rd")){
					LoginUtil.getInstance().setPayType(
							json.getString("use_3rd"));
				}
			}
		} catch (Exception e) {
		e.printStackTrace();
		}
		super.onPostExecute(result);
	}

}
