/*
 * Logs in as a guest. The background step always posts the signed device hash, plus uid and token
 * fields, to the login URL; unlike auto-login, it has no first-time gate. The main-thread step
 * reads the JSON status: 200 hands the data object to LoginUtil, and every other result shows a
 * toast and broadcasts LOGIN_FAILED.
 */
package com.cytalor.platform.comm;

import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

public class GuestLoginTask extends PoolAsyncTask<Void, Void, JSONObject> {

	private Context context;
	
	public GuestLoginTask(Context context) {
		this.context = context;
	}


	/**
	 * The text shown is the server message for statuses 500 and 505, and the localized
	 * login-failure string otherwise.
	 */
	private void onGuestLoginFailed(String text){
		Tools.toastStr(context, text);
		Tools.sendStatusBroadcast(context, Constants.LOGIN_FAILED);
	}
	
	private void onGuestLoginSuccess(JSONObject data){
		LoginUtil.getInstance().clientLogin(context, data);
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {

		HashMap<String, String> parms = new HashMap<String, String>();
		String md5 = Tools.getMD5Str(Tools.getDeviceID(context)
				+ "|" + Constants.MD5_KEY);
		parms.put("md5", md5);

		parms = Tools.appendParams(parms, context);
		// login
		parms.put("uid", "");
		parms.put("token","");
		return HttpTools.httpPost(context, UrlManager.getHttpLogin(), parms);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// A null response falls back to the generic failure text. So does any JSON error caught
		// below, such as a missing status or data key.
		if(result == null){
			onGuestLoginFailed(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_login_fail));
		}else{
			try{
				int status = result.getInt("status");
				if(status == 200){
					onGuestLoginSuccess(result.getJSONObject("data"));
				}else if(status == 500 || status == 505){
					onGuestLoginFailed(result.getString("messages"));
				}else{
					onGuestLoginFailed(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_login_fail));
				}
			}catch(Exception e){
				onGuestLoginFailed(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_login_fail));
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
}
