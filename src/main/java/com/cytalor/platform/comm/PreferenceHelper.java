/*
 * Persists SDK state in the app's default SharedPreferences through static getter and setter
 * pairs: the debug flag and host, account token, uid, credentials and login type, game and server
 * ids, pay lists, navigation data, orientation, WebView settings and a per-day report flag. Every
 * method looks up the default preferences for the passed Context and touches one key, so all of
 * them share a single store. Writes use commit(), which stores synchronously on the calling
 * thread; most setters return its success flag and the void ones drop it. Getters return a fixed
 * default for an absent key, mostly the empty string.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 数据存储帮助类
 */
public class PreferenceHelper {

	/**
	 * 是否启用调试模式
	 * @param context
	 * @param enable
	 * @return
	 */
	public static boolean setEnableDebug(Context context, boolean enable){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// commit() returns false when the write fails, and that result is handed straight back to
		// the caller.
		return preferences.edit().putBoolean("tb_enabledebug", enable).commit();
	}
	
	/**
	 * 是否启用调试模式
	 * @param context
	 * @return
	 */
	public static boolean isEnableDebug(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false, so debug mode stays off until setEnableDebug(true) has been
		// committed.
		return preferences.getBoolean("tb_enabledebug", false);
	}

	/**
	 * 记录当天已报活
	 * @param context
	 */
	public static void setReportActive(Context context){
		// A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, unshared
		// between callers; it uses the device's default time zone, so the day changes at local
		// midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String datestr = sdf.format(new Date());
		
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// The key is the formatted date itself, without a tb_ prefix, so each calendar day gets
		// its own entry and nothing in this class removes entries of earlier days. The commit
		// result is dropped.
		preferences.edit().putBoolean(datestr, true).commit();
	}

	/**
	 * 当天是否已报活
	 * @param context
	 * @return
	 */
	public static boolean isReportActive(Context context){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Must use the same pattern as setReportActive; any other format builds a key that was
		// never written, and the check returns false.
		String datestr = sdf.format(new Date());
		
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Only today's key counts: after local midnight the date string changes, and this returns
		// false until setReportActive runs again that day.
		return preferences.getBoolean(datestr, false);
	}

	public static void setIsPermissionGranted(Context context, boolean isGranted) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The commit result is dropped, so a failed write is not reported to the caller.
		preferences.edit().putBoolean("tb_is_permission_granted", isGranted).commit();
	}

	public static boolean getIsPermissionGrandted(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns false when setIsPermissionGranted has never been called.
		return preferences.getBoolean("tb_is_permission_granted", false);
	}

	public static void setIsFirstTimeLogin(Context context, boolean isFirstTime) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putBoolean("tb_is_firsttime_login", isFirstTime).commit();
	}

	public static boolean getIsFirstTimeLogin(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so a fresh install reports a first login until false has been stored.
		return preferences.getBoolean("tb_is_firsttime_login", true);
	}

	/**
	 * 保存公告当天不显示
	 * @param context
	 * @param isNotShowBoardToday
	 */
	public static void setIsNotShowBoardToday(Context context, boolean isNotShowBoardToday) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Stores the not-show flag under the key tb_is_showboard_today, which
		// getIsNotShowBoardToday reads back; no date is attached, so the value stays as stored
		// until it is set again.
		preferences.edit().putBoolean("tb_is_showboard_today", isNotShowBoardToday).commit();
	}

	/**
	 * 当天是否不显示公告
	 * @param context
	 */
	public static boolean getIsNotShowBoardToday(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns false when nothing has been stored under this key.
		return preferences.getBoolean("tb_is_showboard_today", false);
	}

	/**
	 * 保存上次显示公告的时间
	 * @param context
	 * @param lastShowTime 毫秒数
	 */
	public static void setLastShowInfoBoardTime(Context context, long lastShowTime) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as the caller's millisecond value, with no check against the current time.
		preferences.edit().putLong("tb_last_show_board_time", lastShowTime).commit();
	}

	/**
	 * 获取上次显示公告的时间
	 * @param context
	 */
	public static long getLastShowInfoBoardTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An absent key returns the current time, so on a fresh install the current time minus
		// this value comes out at about 0 ms.
		return preferences.getLong("tb_last_show_board_time", System.currentTimeMillis());
	}

	/**
	 * 获取真实调试HOST
	 * @param context
	 * @return
	 */
	public static String getDebugHost(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key falls back to MOBILE_HOST, a bare host name without a scheme.
		String host= preferences.getString("tb_debughost", UrlManager.MOBILE_HOST);
		// A stored empty string also falls back, so this never returns an empty host: a stored ""
		// gives MOBILE_HOST, and a stored "h" gives "h".
		if(TextUtils.isEmpty(host)) {
			host = UrlManager.MOBILE_HOST;
		}
		return host;
	}
	
	public static boolean setDebugHost(Context context, String host){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Returns the commit result; storing an empty string makes getDebugHost report MOBILE_HOST
		// again.
		return preferences.edit().putString("tb_debughost", host).commit();
	}

	/**
	 * 获取游戏的服务器地址
	 * @param context
	 * @return
	 */
	public static String getGameServer(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An unset key returns the empty string.
		return preferences.getString("tb_gameserver", "");
	}
	
	/**
	 * 设置游戏的服务器地址
	 * @param context
	 * @param gameServerUrl
	 * @return
	 */
	public static boolean setGameServer(Context context, String gameServerUrl){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.edit().putString("tb_gameserver", gameServerUrl).commit();
	}

	/**
	 * 获取AppId
	 * @param context
	 * @return
	 */
	public static String getAppId(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// AppId, role id and server id are all kept as strings and default to the empty string.
		return preferences.getString("tb_app_id", "");
	}
	/**
	 * 设置AppId
	 * @param context
	 * @param appId
	 * @return
	 */
	public static boolean setAppId(Context context, String appId){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.edit().putString("tb_app_id", appId).commit();
	}

	/**
	 * 获取角色Id
	 * @param context
	 * @return
	 */
	public static String getRoleId(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("tb_role_id", "");
	}
	/**
	 * 设置角色Id
	 * @param context
	 * @param roleId
	 * @return
	 */
	public static boolean setRoleId(Context context, String roleId){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.edit().putString("tb_role_id", roleId).commit();
	}

	/**
	 * 获取游戏服务器Id
	 * @param context
	 * @return
	 */
	public static String getGameServerId(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads tb_server_id, a key separate from the tb_gameserver address that getGameServer
		// returns.
		return preferences.getString("tb_server_id", "");
	}
	/**
	 * 设置游戏服务器Id
	 * @param context
	 * @param serverId
	 * @return
	 */
	public static boolean setGameServerId(Context context, String serverId){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.edit().putString("tb_server_id", serverId).commit();
	}


	/**
	 * 获取启动时默认标题栏
	 * @param context
	 * @return
	 */
	public static String getTitleFrame(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Empty when no title frame has been set.
		return preferences.getString("tb_frame", "");
	}
	
	/**
	 * 设置启动默认标题栏
	 * @param context
	 * @param frame
	 * @return
	 */
	public static boolean setTitleFrame(Context context, String frame){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.edit().putString("tb_frame", frame).commit();
	}


	/**
	 * 获取横竖屏
	 * @param context
	 * @return
	 */
	public static int getScreenOrientation(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Holds an ActivityInfo SCREEN_ORIENTATION_* value as written by setScreenOrientation; an
		// absent key yields SCREEN_ORIENTATION_PORTRAIT.
		return preferences.getInt("tb_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * 设置横竖屏
	 * @param context
	 * @param screenOrientation
	 * @return
	 */
	public static boolean setScreenOrientation(Context context, int screenOrientation){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Any int is accepted; nothing here limits it to the ActivityInfo constants.
		return preferences.edit().putInt("tb_screen_orientation", screenOrientation).commit();
	}


	/**
	 * 账号token保存
	 * @param context
	 * @param token
	 * @return
	 */
	protected static boolean setToken(Context context, String token){
		// Protected, so only this package and subclasses can write the token, while getToken is
		// public.
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.edit().putString("tb_token", token).commit();
	}
	
	/**
	 * 获取账号Token
	 * @param context
	 * @return
	 */
	public static String getToken(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Empty string when no token has been saved.
		return preferences.getString("tb_token", "");
	}

	/**
	 * 账号uid保存
	 * @param context
	 * @param uid
	 * @return
	 */
	protected static boolean setUid(Context context, String uid){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Same access pattern as the token: the write is protected, and getUid reads publicly.
		return preferences.edit().putString("tb_uid", uid).commit();
	}

	/**
	 * 获取账号UID
	 * @param context
	 * @return
	 */
	public static String getUid(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("tb_uid", "");
	}

	/**
	 * 保存账号登录类型
	 */
	protected static boolean setLoginType(Context context, int loginType){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Protected write; getLoginType is public.
		return preferences.edit().putInt("tb_login_type", loginType).commit();
	}

	/**
	 * 获取账号登录类型
	 * @return
	 */
	public static int getLoginType(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Returns -1 when no login type has been stored.
		return preferences.getInt("tb_login_type", -1);
	}

	/**
	 * 账号密码保存
	 * @return
	 */
	protected static boolean setPassword(Context context, String password){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as given under tb_password; SilenceLoginTask reads it back through getPassword
		// and posts it.
		return preferences.edit().putString("tb_password", password).commit();
	}
	
	/**
	 * 获取密码
	 * @param context
	 * @return
	 */
	protected static String getPassword(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Empty when unset, in which case SilenceLoginTask posts an empty password.
		return preferences.getString("tb_password", "");
	}
	
	/**
	 * 账号保存
	 * @return
	 */
	protected static boolean setUsername(Context context, String username){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Written under tb_username and read by getUsername, which is also protected.
		return preferences.edit().putString("tb_username", username).commit();
	}
	
	/**
	 * 获取账号
	 * @param context
	 * @return
	 */
	protected static String getUsername(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Empty when unset, in which case SilenceLoginTask sends an empty username.
		return preferences.getString("tb_username", "");
	}
	
	/**
	 * 设置Google Play支付列表
	 * @param context
	 * @param paylist
	 * @return
	 */
	protected  static boolean setGPPayList(Context context, String paylist){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// The whole list is kept as one string, and its format is left to the caller.
		return preferences.edit().putString("tb_googleplaypaylist", paylist).commit();
	}

	/**
	 * 获取Google Play支付列表
	 * @param context
	 * @return
	 */
	public static String getGPPayList(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("tb_googleplaypaylist", "");
	}
	
	/**
	 * 设置同步的tb支付列表
	 * @param context
	 * @param paylist
	 * @return
	 */
	protected  static boolean setTBPayList(Context context, String paylist){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Uses tb_paylist, separate from the Google Play list in tb_googleplaypaylist.
		return preferences.edit().putString("tb_paylist", paylist).commit();
	}

	/**
	 * 获取同步的tb支付列表
	 * @param context
	 * @return
	 */
	public static String getTBPayList(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("tb_paylist", "");
	}
	
	
	/**
	 * 设置最近一次的版本号
	 * @param context
	 * @param appVersion
	 * @return
	 */
	public static boolean setVersionCode(Context context, String appVersion) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The version is stored as a String, not an int.
		return preferences.edit().putString("tb_versioncode", appVersion).commit();
	}

	/**
	 * 获取最近一次的版本号
	 * @param context
	 * @return
	 */
	public static String getVersionCode(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Empty until setVersionCode has stored a value.
		return preferences.getString("tb_versioncode", "");
	}

	/**
	 * 设置最后一次UserAgent
	 * @param context
	 * @param userAgent
	 * @return
	 */
	public static boolean setUserAgent(Context context, String userAgent) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Keeps the last user agent string; getUserAgent returns empty until one is stored.
		return preferences.edit().putString("tb_user_agent", userAgent).commit();
	}

	/**
	 * 获取最后一次UserAgent
	 * @param context
	 * @return
	 */
	public static String getUserAgent(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("tb_user_agent", "");
	}

	/**
	 * 设置最后一次导航数据
	 * @param context
	 * @param navjson
	 * @return
	 */
	public static boolean setNavJson(Context context, String navjson){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Navigation data is stored raw and is not parsed here.
		return preferences.edit().putString("tb_navjson", navjson).commit();
	}
	
	/**
	 * 获取最后一次导航数据
	 * @param context
	 * @return
	 */
	public static String getNavJson(Context context) {
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("tb_navjson", "");
	}
	
	/**
	 * 设置上一次导航的X
	 * @param context
	 * @param x
	 * @return
	 */
	public static boolean setNavX(Context context, int x){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// X and Y are written by separate calls, each with its own commit.
		return preferences.edit().putInt("tb_nav_x", x).commit();
	}
	
	/**
	 * 获取上一次导航的X
	 * @param context
	 * @return
	 */
	public static int getNavX(Context context) {
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Both coordinates default to 0 when never stored.
		return preferences.getInt("tb_nav_x", 0);
	}
	/**
	 * 设置上一次导航的Y
	 * @param context
	 * @param y
	 * @return
	 */
	public static boolean setNavY(Context context, int y){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.edit().putInt("tb_nav_y", y).commit();
	}
	
	/**
	 * 获取上一次导航的Y
	 * @param context
	 * @return
	 */
	public static int getNavY(Context context) {
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt("tb_nav_y", 0);
	}

	/**
	 * 设置WebView的缓存版本号
	 * @param context
	 */
	public static boolean setWebViewCacheVersionCode(Context context, int webViewCacheVersionCode) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as an int, unlike the String version kept under tb_versioncode.
		return preferences.edit().putInt("tb_web_cache_version", webViewCacheVersionCode).commit();
	}

	/**
	 * 获取WebView的缓存版本号
	 * @param context
	 * @return
	 */
	public static int getWebViewCacheVersionCode(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns -1 when no cache version has been stored.
		return preferences.getInt("tb_web_cache_version", -1);
	}

	/**
	 * 设置WebView主题色
	 * @param context
	 * @param frameColor
	 * @return
	 */
	public static boolean setWebViewFrameColor(Context context, String frameColor) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.edit().putString("tb_web_frame_color", frameColor).commit();
	}

	/**
	 * 获取WebView主题色
	 * @param context
	 * @return
	 */
	public static String getWebViewFrameColor(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Empty when no frame color has been stored; the value is kept as the caller's string.
		return preferences.getString("tb_web_frame_color", "");
	}
}
