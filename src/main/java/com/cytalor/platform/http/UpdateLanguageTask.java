/*
 * Fetches language data and stores its pay section through LanguageUtil. The POST carries only the
 * common parameters from Tools.appendParams. On status 200, the data.pay object is saved.
 */
package com.cytalor.platform.http;

import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateLanguageTask extends PoolAsyncTask<Void, Void, JSONObject> {

	private Context context;

	public UpdateLanguageTask(Context context) {
		this.context = context;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams = Tools.appendParams(requestParams, context);
		return HttpTools.httpPost(context, UrlManager.getHttpLanguage(), requestParams);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			// A missing status, data or pay key throws a JSONException, which is caught and
			// printed; setLanguageJson is then not called.
			if (result != null && result.getInt("status") == 200) {
				JSONObject data = result.getJSONObject("data");
				JSONObject pay = data.getJSONObject("pay");
				LanguageUtil.setLanguageJson(context, pay);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}

}
