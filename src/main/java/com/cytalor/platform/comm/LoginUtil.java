/*
 * Holds the signed-in account as a lazily created singleton and mirrors uid, token, username,
 * password and login type into PreferenceHelper, so the getters can fall back to stored values
 * when the in-memory copy is empty. A login runs clientLogin, then onUserInfoIn, then setJson: the
 * navigation window is reset, NavService and other background work are started, the fields are
 * saved, and LOGIN_SUCCESS is broadcast. clientLogout clears the stored account, stops NavService,
 * broadcasts EXIT_ACCOUNT and drops the singleton through onDestory, so the next getInstance
 * builds a fresh object with default fields.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.cytalor.platform.TabActivity;
import com.cytalor.platform.billing.CheckBillingHandler;
import com.cytalor.platform.http.UpdateLanguageTask;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.service.NavService;
import com.cytalor.push.comm.NotificationUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 保存、管理、提供用户信息
 * 
 * 
 */
public class LoginUtil {

	private static LoginUtil instance;
	private boolean isLogin = false;
	private String username, token, uid;
	/**
	 * Stays -1 until setJson copies in the stored login type; cleanAccount also writes -1 to mean
	 * no account.
	 */
	private int loginType = -1;
	/**
	 * Set from the server's use_3rd field and kept only in memory, so it returns to "0" after
	 * onDestory or a process restart.
	 */
	private String payType = "0";

	private LoginUtil() {
	}

	/**
	 * Blanks every persisted account field, including the navigation JSON, so the fallback getters
	 * return empty strings after a logout.
	 */
	private void cleanAccount(Context context) {
		PreferenceHelper.setUsername(context, "");
		PreferenceHelper.setPassword(context, "");
		PreferenceHelper.setLoginType(context, -1);
		PreferenceHelper.setUid(context, "");
		PreferenceHelper.setToken(context, "");
		PreferenceHelper.setNavJson(context, "");
	}

	public static LoginUtil getInstance() {
		if (null == instance) {
			synchronized (LoginUtil.class) {
				if (null == instance) {
					instance = new LoginUtil();
				}
			}
		}
		return instance;
	}

	private void setToken(String token, Context context) {
		this.token = token;
		PreferenceHelper.setToken(context, token);
	}

	private void setUid(String uid, Context context) {
		this.uid = uid;
		PreferenceHelper.setUid(context, uid);
	}

	/**
	 * 配置用户信息
	 * 
	 * @param context
	 * @param json
	 */
	public void clientLogin(Context context, JSONObject json) {
		onUserInfoIn(context, json);
		// onUserInfoIn must run first, because it stores the uid that getUid reads here for the
		// attribution SDK.
		AppsFlyerLib.getInstance().setCustomerUserId(getUid(context));
		Log.i("AndroidTest" , "-----------uid is " + getUid(context));
		Tools.sendStatusBroadcast(context, Constants.LOGIN_SUCCESS);
	}

	/**
	 * 注销的回调
	 * 
	 * @param c
	 */
	public void clientLogout(Context c) {
		cleanAccount(c);
		MyWindowManager.getInstance(c).release();
		Tools.sendStatusBroadcast(c, Constants.EXIT_ACCOUNT);
		// Stopping the service is best-effort: any exception is swallowed so that the logout still
		// completes.
		try {
			Intent intent = new Intent(c, NavService.class);
			c.stopService(intent);
		} catch (Exception e) {
		}
		// Must stay last: it nulls the singleton, so a caller that keeps this reference afterwards
		// holds a detached object.
		onDestory();
	}

	/**
	 * 获取login type
	 * 
	 * @return
	 */
	public int getLoginType() {
		return loginType;
	}

	public String getPayType() {
		return payType;
	}

	/**
	 * 获取当前token
	 * 
	 * @return
	 */
	public String getToken(Context context) {
		// An empty in-memory value, as after a process restart or with a new singleton, falls back
		// to the persisted token; getUid follows the same rule.
		return TextUtils.isEmpty(token) ? PreferenceHelper.getToken(context)
				: token;
	}

	/**
	 * 获取当前用户的uid
	 * 
	 * @return
	 */
	public String getUid(Context context) {
		return TextUtils.isEmpty(uid) ? PreferenceHelper.getUid(context) : uid;
	}

	/**
	 * 获取用户的用户名
	 * 
	 * @return
	 */
	public String getUserName(Context context) {
		// Type 2 accounts return the device ID in place of any stored username. The type is read
		// from preferences, not from the in-memory loginType.
		if (PreferenceHelper.getLoginType(context) == 2) {
			return Tools.getDeviceID(context);
		}
		return TextUtils.isEmpty(username) ? PreferenceHelper
				.getUsername(context) : username;
	}

	public boolean isLogin() {
		return isLogin;
	}

	/**
	 * 返回注销页面
	 * 
	 * @param c
	 */
	public void logout(Context c) {
		// No new-task flag is added, so c needs to be an Activity context for this start to
		// succeed.
		Intent intent = new Intent(c, TabActivity.class);
		intent.putExtra("url", UrlManager.getNewLogout());
		c.startActivity(intent);
	}

	public void onDestory() {
		isLogin = false;
		instance = null;
	}

	/**
	 * 用户成功登录后台，在此方法处理登录后的数据
	 * 
	 * @param context
	 * @param json
	 */
	public void onUserInfoIn(Context context, JSONObject json) {
		PreferenceHelper.setNavJson(context, "");
		MyWindowManager.getInstance(context).release();
		context.startService(new Intent(context, NavService.class));
		// Goes through getInstance() rather than this, so the data lands in the current singleton
		// even if onDestory dropped this object and a new one was created.
		getInstance().setJson(json, context);
		getInstance().setLogin(true);
		CheckBillingHandler.getInstance(context).checkFileDir();
		new UpdateLanguageTask(context).execute();
		NotificationUtils.getInstance().startNotificationService(context);
	}

	/**
	 * 把json中数据保存到本地
	 * 
	 * @param json
	 * @param context
	 */
	public void setJson(JSONObject json, Context context) {
		try {
			setUid(json.isNull("uid") ? "" : json.getString("uid"), context);
			setToken(json.isNull("token") ? "" : json.getString("token"),
					context);
			setPayType(json.isNull("use_3rd") ? "0" : json.getString("use_3rd"));
			// device_id is applied after username, so when both are present the device ID wins and
			// the password is blanked.
			if (!json.isNull("username")) {
				setUserName(context, json.getString("username"));
				setPassWord(context,
						json.isNull("password") ? "" : json.getString("password"));
			}
			if (!json.isNull("device_id")) {
				setUserName(context, json.getString("device_id"));
				setPassWord(context, "");
			}
			// Without a type field, the previously stored login type is kept, and the in-memory
			// value below is reloaded from storage either way.
			if (!json.isNull("type")) {
				PreferenceHelper.setLoginType(context, json.getInt("type"));
			}

			setLoginType(PreferenceHelper.getLoginType(context));
			setLogin(true);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	/**
	 * 设置密码
	 * 
	 * @param context
	 * @param password
	 */
	public void setPassWord(Context context, String password) {
		PreferenceHelper.setPassword(context, password);

	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	/**
	 * 保存用户名到本地
	 * 
	 * @param context
	 * @param username
	 */
	public void setUserName(Context context, String username) {
		this.username = username;
		PreferenceHelper.setUsername(context, username);

	}

}
