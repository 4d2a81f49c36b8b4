/*
 * Shared intent keys, action suffixes and numeric codes used across the platform package. Senders
 * and readers match on these exact values, so changing one breaks agreement with every place that
 * sends or reads it.
 */
package com.cytalor.platform.comm;

public class Constants {
	/**
	 * Action strings begin with a dot; BillingReceiver prefixes BILLING_ACTION with the package
	 * name to form the full action.
	 */
	public static final String ACTION_LOGIN_SUCCESS = ".cytalor.action.LOGIN_SUCCESS";
	
	public static final String BILLING_ACTION = ".cytalor.action.billing";
	
	public static final String NAVSERVICE_ACTION = ".cytalor.action.navservice";
	
	public static final String NOTICE_ACTION = ".cytalor.action.notice";
	
	public static final String PAY_TYPE_GOOGLE = "google_pay";
	
	public static final String PAY_TYPE_THIRD_PARTY = "third_party";
	
	public static final String KEY_BILLING_RESULT = "billing_ret";
	
	/**
	 * BillingReceiver reads the status under exactly this spelling, so senders should use the
	 * constant rather than retyping the literal.
	 */
	public static final String KEY_BILLING_STATUS = "biiling_status";
	
	public static final String KEY_PAY_TYPE = "pay_type";

	/**
	 * These billing status codes are read from the KEY_BILLING_STATUS extra.
	 * BillingReceiver.getStatus maps any value outside 10001–10004 to CANCEL.
	 */
	public static final int BILLING_SUCCESS = 10001;
	public static final int BILLING_FAIL = 10002;
	public static final int BILLING_CANCEL = 10003;
	public static final int BILLING_WAIT = 10004;

	// 登陆消息
	public static final int LOGIN_SUCCESS = 0;
	/**
	 * These codes go through Tools.sendStatusBroadcast: the auto-login task sends
	 * AUTO_LOGIN_FAILED, the guest login task sends LOGIN_FAILED, and the info-board task sends
	 * SHOW_INFO_BOARD_FAILED.
	 */
	public static final int LOGIN_FAILED = 1;
	public static final int REGISTER_SUCCESS = 2;
	public static final int GAME_SERVER_NOT_EXIST = 3;
	public static final int EXIT_ACCOUNT = 4;
	public static final int LOGIN_CANCEL = 5;
	public static final int GUEST_UPGRADE = 6;
	public static final int SILENCE_LOGIN_FAILED = 7;
	public static final int AUTO_LOGIN_SUCCESS = 8;
	public static final int AUTO_LOGIN_FAILED = 9;
	public static final int INFO_BOARD_CLOSED = 10;
	public static final int SHOW_INFO_BOARD_FAILED = 11;

	/**
	 * The deprecated aliases hold the same values as the underscored names above, so either
	 * spelling compares equal.
	 */
	@Deprecated
	public static final int GAMESERVERNOTEXIST = 3;
	@Deprecated
	public static final int LOGINFAILED = 1;
	@Deprecated
	public static final int REGISTERSUCCESS = 2;
	@Deprecated
	public static final int LOGINSUCCESS = 0;
	@Deprecated
	public static final int EXITACCOUNT = 4;
	@Deprecated
	public static final int LOGINCANCEL = 5;

	public static final int INFO_BOARD_WIDTH = 720;

	public static final class Consume {
		public static final String CP_CONSUME_AMOUNT = "amount";
		public static final String CP_GAME_ID = "game_id";
		public static final String CP_ITEM_AMOUNT = "cp_item_amount";
		public static final String CP_ITEM_ID = "cp_item_id";
		public static final String CP_ITEM_NAME = "cp_item_name";
		public static final String CP_SERVER_ID = "server_id";
		public static final String CP_TIME_STAMP = "time";
		public static final String CP_TRAFFIC_ID = "traffic_id";
	}

	// 内嵌WEB控件参数
	public static final int WEBVIEW_TITLE_BAR_ID = 20000;

	public static final String SDK_VERSION = "3.0.3";

	/**
	 * This key is appended after the device ID and "|" before MD5 hashing in the login and
	 * info-board tasks. It is protected, so it is visible within this package and to subclasses.
	 */
	protected static final String MD5_KEY = "MD5_KEY_PLACEHOLDER";

	public static final int SMALL_HTML_DEFAULT_WIDTH = 650;

	public static final int ALERT_PERMISSION_REQUEST = 18888;
	
	/**
	 * This field is not final, so any code can change the flag at runtime.
	 */
	public static boolean bIsPayTest = false;
}
