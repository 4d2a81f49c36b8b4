/*
 * Builds the SDK's endpoint URLs. Each endpoint getter passes a fixed path to getFullUrl, which
 * takes the host from CytalorGameSDK.getHost(): an empty value gives HTTPS to MOBILE_HOST, and any
 * other value gives plain HTTP to that host. getEventUpload uses the same rule but falls back to
 * API_HOST. getHost is separate and picks the gray or live mobile host from the SDK debug flag.
 */
package com.cytalor.platform.comm;

import android.text.TextUtils;
import android.util.Log;

import com.cytalor.platform.CytalorGameSDK;

public class UrlManager {
	/**
	 * All hosts are bare names; the callers add the scheme.
	 */
	public static final String GRAY_API_HOST = "gray.api.platform.example";
	public static final String GRAY_MOBILE_HOST = "gray.mobile.platform.example";
	public static final String TEST_API_HOST = "test.api.platform.example";
	public static final String TEST_MOBILE_HOST = "dev.mobile.platform.example";
	public static final String API_HOST = "api.platform.example";
	public static final String MOBILE_HOST="mobile.platform.example";

	public static String getHost() {
		String host;
		
		Log.d("AndroidTest", "is debug");
		
		// Chooses by the SDK debug flag only: true gives HTTPS to GRAY_MOBILE_HOST, and false
		// gives HTTPS to MOBILE_HOST. The debug host saved in PreferenceHelper is not consulted.
		if(CytalorGameSDK.getInstance().isEnableDebug()) {
			host = "https://" + GRAY_MOBILE_HOST; //灰度
		} else {
			Log.d("AndroidTest", "is not  debug");
			host = "https://" + MOBILE_HOST; //线上
		}
		
		return host;
	}

	/**
	 * 完整的URL
	 * @param sectionURL 路径，缺少开头的/时自动补上
	 * @return HTTPS to the built-in host; plain HTTP only to a debug host the developer set
	 */
	public static String getFullUrl(String sectionURL) {
		// Prepends a missing slash, so "api/login" becomes "/api/login".
		if(sectionURL != null && !sectionURL.startsWith("/")) {
			sectionURL = "/" + sectionURL;
		}
		return (TextUtils.isEmpty(CytalorGameSDK.getInstance().getHost()) ? "https://" : "http://") + getMobileHost() + sectionURL;
	}
	
	/**
	 * 获取登录地址
	 * @return
	 */
	public static String getHttpLogin() {
		return getFullUrl("/api/login");
	}
	
	/**
	 * 获取导航列表接口
	 * 
	 * @return
	 */
	public static String getHttpGetNav() {
		return getFullUrl("/api/navigation/index");
	}
	
	/**
	 * 获取语言接口
	 * 
	 * @return
	 */
	public static String getHttpLanguage() {
		return getFullUrl("/api/navigation/language");
	}

	/**
	 * 获取导航新消息地址
	 * 
	 * @return
	 */
	public static String getNavNew() {
		// The trailing ? lets the caller append query parameters directly.
		return getFullUrl("/api/navigation/getNew?");
	}

	/**
	 * 获取计费点列表地址
	 * 
	 * @return
	 */
	public static String getHttpBillingList() {
		// Ends with app_id= so the caller appends the app id value.
		return getFullUrl("/api/paylist/android?app_id=");
	}
	
	/**
	 * 获取游戏初始化配置接口
	 * @return
	 */
	public static String getPlayInit(){
		return getFullUrl("/api/game/init");
	}

	/**
	 * 上传支付错误
	 * @return
	 */
	public static String getPayType(){
		return getFullUrl("/api/pay/reporterror");
	}
	
	/**
	 * 消耗品上传消费接口
	 * @return
	 */
	public static String getConsumHost(){
		return getFullUrl("/api/pay/reportconsume");
	}
	
	/**
	 * 获取公告列表地址
	 * 
	 * @return
	 */
	public static String getInfoBoardMsg() {
		return getFullUrl("/api/push/getpushData?");
	}
	
	/**
	 * 获取Google Play支付渠道的订单号
	 * @return
	 */
	public static String getGooglePayOrderId(){
		return getFullUrl("/api/payment/initOrder");
	}
	
	/**
	 * 获取Google Play支付渠道的票据校验地址
	 * @return
	 */
	public static String getHttpPostPayment(){
		return getFullUrl("/api/payment/newAndroid");
	}
	
	/**
	 * 获取Amazon支付方式的票据校验地址
	 * @return
	 */
	public static String getAmazonHttpPostPayment(){
		return getFullUrl("/api/payment/androidamazon");
	}
	
	/**
	 * 获取自动登录地址
	 * @return
	 */
	public static String getHttpAutoLogin(){
		return getFullUrl("/api/user/autologin");
	}
	
	/**
	 * Web账户设置地址
	 * @return
	 */
	public static String getWebAccountSetting(){
		return getFullUrl("/info");
	}
	
	/**
	 * Web首页地址
	 * @return
	 */
	public static String getWebHome(){
		return getFullUrl("/");
	}
	
	/**
	 * 注销地址
	 * @return
	 */
	public static String getLogout(){
		return getFullUrl("/api/user/logout");
	}
	
	
	/**
	 * 静默登录
	 * @return
	 */
	public static String getSilencLogin(){
		return getFullUrl("/api/user/newLogin");
	}
	
	/**
	 * Web主界面地址
	 * @return
	 */
	public static String getWebMain(){
		return getFullUrl("/index/login");
	}
	
	/**
	 * Web支付列表地址
	 * @return
	 */
	public static String getWebPaymentList(){
		return getFullUrl("/androidpay");
	}
	
	/**
	 * Web支付记录地址
	 * @return
	 */
	public static String getWebPaymentLog(){
		return getFullUrl("/info/paymentLog");
	}
	
	/**
	 * 登出新增
	 * @return
	 */
	public static String getNewLogout() {
		return getFullUrl("/info/newLogout");

	}
	
	/**
	 * 选择支付
	 * @return
	 */
	public static String getWebSelectPay(){
		return getFullUrl("/androidpay/selectPay");
	}
	
	/**
	 * Web计费列表地址
	 * @return
	 */
	public static String getWebPayList(){
		return getFullUrl("/paylist");
	}
	
	/**
	 * 事件上传
	 * @return
	 */
	public static String getEventUpload() {
		String host = CytalorGameSDK.getInstance().getHost();
		// Falls back to API_HOST rather than MOBILE_HOST and adds the fixed query
		// event_type=mobile; a set SDK host is used over plain HTTP, as in getFullUrl.
		return (TextUtils.isEmpty(host) ? "https://" + API_HOST : "http://" + host) + "/event/log?event_type=mobile";

	}


	private static String getMobileHost() {
		String host = CytalorGameSDK.getInstance().getHost();
		// Logs the SDK host on each call, including an empty one, before the fallback to
		// MOBILE_HOST.
		LogHelp.i("HOST: " + host);
		if(TextUtils.isEmpty(host)) {
			host = MOBILE_HOST;
		}
		return host;
	}

}
