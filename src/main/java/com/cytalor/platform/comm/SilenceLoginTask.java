/*
 * Logs in in the background with the username and password saved through PreferenceHelper.
 * onPreExecute shows a progress dialog when the context is an Activity, and doInBackground posts
 * the credentials, plus the parameters Tools.appendParams adds, to UrlManager.getSilencLogin().
 * onPostExecute dismisses the dialog. Status 200 then hands the "data" object to
 * LoginUtil.clientLogin, while a null result, any other status or a JSON error opens
 * PlatformMainActivity and broadcasts the failure.
 */
package com.cytalor.platform.comm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 使用保存的username和password静默登录，失败时打开平台主界面。
 */
public class SilenceLoginTask extends PoolAsyncTask<Void, Void, JSONObject>{
	private Context context;
	/**
	 * Stays null unless the context is an Activity, which dismissLoading allows for.
	 */
	private ProgressDialog pd;
	
	public SilenceLoginTask(Context context) {
		super();
		this.context = context;
	}
	
	private void dismissLoading(){
		try{
			if(pd != null){
				pd.dismiss();
			}
		}catch(Exception e){}
	}
	
	private void onSilenceLoginFail(){
		Tools.intentActivity(context, PlatformMainActivity.class);
		// Sends the silent-login failure first, then the general login failure.
		Tools.sendStatusBroadcast(context, Constants.SILENCE_LOGIN_FAILED);
		Tools.sendStatusBroadcast(context, Constants.LOGIN_FAILED);
	}
	
	private void onSilenceLoginSuccess(JSONObject data){
		LoginUtil.getInstance().clientLogin(context, data);
	}
	
	private void showLoading(){
		try{
			if(context instanceof Activity){
				pd = new ProgressDialog(context);
				pd.setCanceledOnTouchOutside(false);
				pd.setMessage(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_pull_loading));
				pd.show();
			}
		}catch(Exception e){}
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> basicParams=new HashMap<String, String>();
		basicParams.put("username", PreferenceHelper.getUsername(context));
		basicParams.put("password", PreferenceHelper.getPassword(context));
		HashMap<String, String> newParam = Tools.appendParams(basicParams, context);
		return HttpTools.httpPost(context, UrlManager.getSilencLogin(), newParam);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		dismissLoading();
		if (result == null) {
			onSilenceLoginFail();
		} else {
			try{
				// A missing status or data field throws and is caught below, which takes the
				// failure path.
				int status = result.getInt("status");
				if(status == 200){
					onSilenceLoginSuccess(result.getJSONObject("data"));
				}else{
					onSilenceLoginFail();
				}
			}catch(Exception e){
				onSilenceLoginFail();
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
		showLoading();
	}

}
