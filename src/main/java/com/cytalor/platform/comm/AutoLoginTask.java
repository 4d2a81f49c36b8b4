/*
 * Performs a one-time automatic device login. The background step posts a signed device hash to
 * the auto-login URL, but only while the first-time-login preference is set. The main-thread step
 * then reads the JSON status. Status 200 hands the data object to LoginUtil and clears the flag,
 * so later runs skip the request. Any other outcome, including a skipped request, broadcasts
 * AUTO_LOGIN_FAILED.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.util.Log;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

public class AutoLoginTask extends PoolAsyncTask<Void, Void, JSONObject> {

	private Context context;

	public AutoLoginTask(Context context) {
		this.context = context;
	}

	private void onAutoLoginFailed(String text) {
		Tools.sendStatusBroadcast(context, Constants.AUTO_LOGIN_FAILED);
	}

	private void onAutoLoginSuccess(JSONObject data) {
		LoginUtil.getInstance().clientLogin(context, data);
	}

	@Override
	protected JSONObject doInBackground(Void... params) {

		boolean isFirstTimeLogin = PreferenceHelper
				.getIsFirstTimeLogin(context);

		if (isFirstTimeLogin) {
			HashMap<String, String> parms = new HashMap<String, String>();
			// The md5 field is the MD5 of the device ID joined by "|" with the shared key. The map
			// returned by appendParams replaces parms, so whatever it holds is what gets posted.
			String md5 = Tools
					.getMD5Str(Tools.getDeviceID(context)
							+ "|" + Constants.MD5_KEY);
			parms.put("md5", md5);

			parms = Tools.appendParams(parms, context);
			// login
			Log.d("abba",UrlManager.getHttpAutoLogin());
			return HttpTools.httpPost(context, UrlManager.getHttpAutoLogin(), parms);
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// Null covers both the skipped request below the first-time check and a null returned by
		// httpPost.
		if (result == null) {
			onAutoLoginFailed(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_login_fail));
		} else {
			try {
				int status = result.getInt("status");
				LogHelp.i("HEHE", Integer.toString(status));
				if (status == 200) {
					onAutoLoginSuccess(result.getJSONObject("data"));
					// The flag is cleared only after clientLogin returns normally. If clientLogin
					// throws, control falls into the catch, failure is broadcast, and the next run
					// tries again.
					PreferenceHelper.setIsFirstTimeLogin(context, false);
				} else if (status == 500 || status == 505) {
					// Statuses 500 and 505 carry a server message under "messages"; if that key is
					// missing, getString throws and the catch handles it.
					onAutoLoginFailed(result.getString("messages"));
				} else {
					onAutoLoginFailed(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_login_fail));
				}
			} catch (Exception e) {
				onAutoLoginFailed(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_login_fail));
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
