/*
 * Holds one process-wide SDK object that game code calls to initialize, log in, pay, report
 * tracking events and show or hide the floating navigation bar. initialize and login store the
 * passed Context in mCtx, and reportEvent later uses it for every tracking call. The game server,
 * server id and role id are kept in fields and mirrored to PreferenceHelper, and each getter
 * prefers the field and falls back to the stored preference when the field is empty. pay branches
 * on the pay type from LoginUtil: "0" fetches an order id through Tools and then starts
 * GoogleWalletPay, and any other value opens BillingActivity. onDestory clears the singleton, so
 * the next getInstance builds a fresh object with default fields.
 */
package com.cytalor.platform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.bean.AppflyerEvent;
import com.cytalor.platform.billing.BillingActivity;
import com.cytalor.platform.billing.GoogleWalletPay;
import com.cytalor.platform.comm.AutoLoginTask;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.GuestLoginTask;
import com.cytalor.platform.comm.InfoBoardTask;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LanguageUtil.STRING_ID;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.NoticeReceiver;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.SilenceLoginTask;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.http.GetGooglePayOrderIdTask.OnGooglePayOrderIdGet;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.service.NavService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This manager is used to manage the SDK lifecycle.
 */

public class CytalorGameSDK {
	/**
	 * Lazily created shared object; onDestory sets it back to null, which discards every value
	 * given through the setters.
	 */
	private static CytalorGameSDK instance;
	/**
	 * Held only in memory until login or regularLogin copies it into PreferenceHelper, so
	 * setEnableDebug must be called before those calls for the preference to change.
	 */
	private boolean enableDebug;
	private String debugHost;
	/**
	 * Stores the URL-encoded form produced by setGameServer, which is the same text written to
	 * preferences.
	 */
	private String gameServer;
	private String gameServerId;
	private String roleId;
	private boolean isCloseView;
	private NoticeReceiver noticeReceiver;
	/**
	 * Context from the latest initialize or login call; reportEvent reads it, including the
	 * DAILY_ACTIVE report that initialize makes right after assigning it.
	 */
	private Context mCtx;
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private CytalorGameSDK() {
	}

	/**
	 * 
	 *         This function builds a query-string suffix of URL-encoded
	 *         parameters, each as "&key=value".
	 * @param hashMap
	 */
	private String appendParam(HashMap<String, String> hashMap) {
		// Only values are encoded, and keys are appended as they are. For example, {"n": "a b"}
		// gives "&n=a+b". Parameter order follows HashMap iteration and is not fixed, and an empty
		// map gives an empty string.
		Iterator<String> iterator = (hashMap.keySet()).iterator();
		StringBuilder sb = new StringBuilder();
		while (iterator.hasNext()) {
			String key = iterator.next();
			sb.append("&").append(key).append("=")
					.append(URLEncoder.encode(hashMap.get(key)));
		}
		return sb.toString();
	}

	/**
	 * 
	 * This function is used to get the shared instance of CytalorGameSDK
	 * 
	 * @return CytalorGameSDK
	 */
	public static CytalorGameSDK getInstance() {
		// The outer check skips locking once the object exists. The inner check stops two threads
		// that both saw null from each creating an instance.
		if (instance == null) {
			synchronized (CytalorGameSDK.class) {
				if (instance == null) {
					instance = new CytalorGameSDK();
				}
			}
		}
		return instance;

	}

	
	private void showGetAmazonOrderIdFailure(final Context ctx, String failBackMsg){
		new AlertDialog.Builder(ctx)
		.setTitle("Alert")
		.setMessage(LanguageUtil.getString(ctx, STRING_ID.tb_failed_to_init_order))
		.setPositiveButton(LanguageUtil.getString(ctx, STRING_ID.tb_try_again),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
							}
						})
		.setNegativeButton(LanguageUtil.getString(ctx, STRING_ID.tb_cancel),null).show();
	}
	
	/**
	 * The retry button calls pay again with the same arguments, so the server check and the
	 * order-id request both run again. Cancel only closes the alert.
	 */
	private void showGetGooglePayOrderIdFailure(final Context ctx,final BillingUtils billingUtils,final String productId){
		new AlertDialog.Builder(ctx)
		.setTitle("Alert")
		.setMessage(LanguageUtil.getString(ctx, STRING_ID.tb_failed_to_init_order))
		.setPositiveButton(LanguageUtil.getString(ctx, STRING_ID.tb_try_again),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
                                pay(ctx,billingUtils,productId);
							}
						})
		.setNegativeButton(LanguageUtil.getString(ctx, STRING_ID.tb_cancel),null).show();
	}
	
	/**
	 * Silent login needs both a stored uid and a stored token. If either is empty or missing,
	 * regularLogin opens the full login screen instead.
	 */
	public boolean canSilentLogin(Context ctx) {
		return !TextUtils.isEmpty(PreferenceHelper.getUid(ctx))
				&& !TextUtils.isEmpty(PreferenceHelper.getToken(ctx));
	}

	public void eventUpload(Context ctx, String eventCategory, String eventAction,
			String eventLabel, String eventValue) {
		CytalorSDKHelper.uploadEvent(ctx, eventCategory, eventAction, eventLabel, eventValue);
	}

	public String getDebugHost() {
		return debugHost;
	}

	/**
	 * The field is used when it is non-empty. Otherwise this returns the encoded value saved by an
	 * earlier setGameServer, which may come from a previous run.
	 */
	public String getGameServer(Context ctx) {
		return !TextUtils.isEmpty(gameServer)?gameServer:PreferenceHelper.getGameServer(ctx);
	}

	public String getGameServerId(Context ctx) {
		return !TextUtils.isEmpty(gameServerId)?gameServerId:PreferenceHelper.getGameServerId(ctx);
	}

	/**
	 * Returns the same debugHost value as getDebugHost.
	 */
	public String getHost() {
		return debugHost;
	}

	public String getRoleId(Context ctx) {
		return !TextUtils.isEmpty(roleId)?roleId:PreferenceHelper.getRoleId(ctx);
	}

	public void guestLogin(Context ctx) {
		LogHelp.i("guestLogin");
		new GuestLoginTask(ctx).execute();
	}

	public void initialize(Context ctx,String appId,int screenOrientation) {
		LogHelp.i("initialize", "appId: " + appId);
		LogHelp.i("initialize", "screenOrientation: " + screenOrientation);
		// mCtx is set first because reportEvent, called just below, reads it.
		mCtx = ctx;
		PreferenceHelper.setAppId(ctx, appId);
		// The daily-active event is sent only while the preference flag is unset, and the flag is
		// then set so later initialize calls skip the report.
		if (!PreferenceHelper.isReportActive(ctx)) {
			reportEvent(AppflyerEvent.DAILY_ACTIVE, null);
			PreferenceHelper.setReportActive(ctx);
		}
		PreferenceHelper.setScreenOrientation(ctx, screenOrientation);
		// The service is started with the application context rather than the caller's context.
		// The "initialize" extra is attached to the intent.
		Intent intent = new Intent(ctx.getApplicationContext(), NavService.class);
		intent.putExtra("initialize", true);
		ctx.getApplicationContext().startService(intent);
	}

	public void invisibleNavigationbar(Context ctx) {
		MyWindowManager.getInstance(ctx).dismisTbButton();
		MyWindowManager.getInstance(ctx).dismissNavigationBar();
	}

	public boolean isClosePaymentView() {
		return isCloseView;
	}

	public boolean isEnableDebug() {
		return enableDebug;
	}

	/**
	 * Looks only at the newest task, getRunningTasks(1), and checks whether the string of its top
	 * activity's component contains this app's package name. It returns false when no task info
	 * comes back.
	 */
	public boolean isInMyApp(Context ctx) {
		ActivityManager activityManager = (ActivityManager)ctx.getSystemService (Context.ACTIVITY_SERVICE);
		String myPackageName = ctx.getPackageName();
		List< ActivityManager.RunningTaskInfo > runningTaskInfo = activityManager.getRunningTasks(1) ;

		if(runningTaskInfo != null && runningTaskInfo.size() > 0)
		{
			ComponentName topComponent = runningTaskInfo .get(0).topActivity;

			if(topComponent.toString().contains(myPackageName))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
			return false;
	}
	
	/**
	 * Copies the in-memory debug flag and host into preferences before starting AutoLoginTask, the
	 * same order regularLogin follows.
	 */
	public void login(Context ctx) {
		mCtx = ctx;
		PreferenceHelper.setEnableDebug(ctx, enableDebug);
		PreferenceHelper.setDebugHost(ctx, debugHost);
		new AutoLoginTask(ctx).execute();
	}

	/**
	 * Tears down the floating bar and button first, then resets enableDebug and drops the
	 * singleton. The caller's current reference still points to the old object.
	 */
	public void onDestory(Context ctx) {
		onDestoryNavigationbar(ctx);
		enableDebug = false;
		instance = null;
	}

	public void onDestoryNavigationbar(Context ctx) {
		MyWindowManager.getInstance(ctx).destoryNavigationBar();
		MyWindowManager.getInstance(ctx).destoryTbButton();
	}

	public void pay(final Context ctx,final BillingUtils billingUtils,final String productId) {
		// Requires a game server from either the field or the preferences; without one, pay only
		// broadcasts GAME_SERVER_NOT_EXIST.
		if (!TextUtils.isEmpty(getGameServer(ctx))) {
			// For pay type "0", ctx must be an Activity because of the cast used for
			// runOnUiThread.
			if(LoginUtil.getInstance().getPayType().equals("0")){
				((Activity) ctx).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final ProgressDialog loading = ProgressDialog.show(ctx, "",LanguageUtil.getString(ctx, STRING_ID.tb_dialog_message), true);
						loading.setCanceledOnTouchOutside(false);
						// Dismisses the loading dialog on both results. It then starts
						// GoogleWalletPay with the server-issued order id, or shows the retry
						// alert on failure.
						OnGooglePayOrderIdGet listener = new OnGooglePayOrderIdGet(){
							@Override
							public void onGetOrderId(boolean bSuccess, String orderId) {
								loading.dismiss();
								Log.d("AndroidTest","getOrderId " + bSuccess);
								if (bSuccess) {
									new GoogleWalletPay(ctx, billingUtils, productId,orderId);
								} else {
									showGetGooglePayOrderIdFailure(ctx,billingUtils,productId);
								}
							}
						};
						// Sends the same encoded server value that was checked at the top of pay.
						Tools.getGooglePayOrderId(productId, CytalorGameSDK.this.getGameServer(ctx), ctx, listener);
					}
				});
			}else{
				// Any other pay type passes productId to BillingActivity as the "pay_id" extra.
				Intent i = new Intent(ctx, BillingActivity.class).putExtra("pay_id", productId);
				ctx.startActivity(i);
			}
		} else {
			Tools.sendStatusBroadcast(ctx, Constants.GAME_SERVER_NOT_EXIST);
		}
	}

	public void regularLogin(Context ctx) {
		PreferenceHelper.setEnableDebug(ctx, enableDebug);
		PreferenceHelper.setDebugHost(ctx, debugHost);
		// Uses the stored uid and token when both exist. Otherwise it opens PlatformMainActivity
		// for an interactive login.
		if (canSilentLogin(ctx)) {
			new SilenceLoginTask(ctx).execute();
		} else {
			Tools.intentActivity(ctx, PlatformMainActivity.class);

		}
	}
 
	/**
	 * Only hides the bar and button, like invisibleNavigationbar. Destroying them is done by
	 * onDestoryNavigationbar.
	 */
	@Deprecated
	public void removeNavigationbar(Context ctx) {
		invisibleNavigationbar(ctx);
	}

    /**
     * For CONSUME_EVENT, eventValue must be non-null and every value must be a String, or the copy
     * loop throws. The copied map goes to CytalorSDKHelper and the original map goes to AppsFlyer.
     * Every branch uses mCtx, so initialize or login must have run first.
     */
    public void reportEvent(AppflyerEvent event, Map<String, Object> eventValue) {
    	Log.d("AndroidTest", "reportEvent ---- event is :"+event.getEventString());
    	// When no AppsFlyer instance exists nothing is reported, and this includes the
    	// CytalorSDKHelper consume upload.
    	if(AppsFlyerLib.getInstance() == null){
    		return;
    	}
    	if(event.equals(AppflyerEvent.CONSUME_EVENT)){
	    	 HashMap<String, String> map = new HashMap<String,String>();
		     for(Map.Entry<String, Object> tmpEntry: eventValue.entrySet()) {
		    	 map.put(tmpEntry.getKey(), (String)tmpEntry.getValue());
		     }
	     CytalorSDKHelper.uploadConsumeEvent(mCtx, map);
	     AppsFlyerLib.getInstance().trackEvent(mCtx,event.getEventString(), eventValue);
    	}else{
    		Log.d("AndroidTest", "reportEvent 22---- event is :"+event.getEventString());
    		AppsFlyerLib.getInstance().trackEvent(mCtx,event.getEventString(), eventValue);
    	}
     
    }

	/**
	 * Stores both ids in fields and in preferences, so getGameServerId and getRoleId still return
	 * them after the in-memory values are lost. It then passes them to CytalorSDKHelper.
	 */
	public void reportGamePlay(Context ctx, String gameServerId, String roleId) {
		this.gameServerId = gameServerId;
		this.roleId = roleId;
		PreferenceHelper.setGameServerId(ctx, gameServerId);
		PreferenceHelper.setRoleId(ctx, roleId);
		CytalorSDKHelper.playInit(ctx, gameServerId, roleId);
	}

	/**
	 * request drawOverlays Android
	 */
	public void requestSystemAlertPermisssion(final Activity context) {
		// The overlay-permission settings screen is requested only above API 22, so older versions
		// show no dialog. The result comes back to the activity's onActivityResult with
		// ALERT_PERMISSION_REQUEST.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
		new AlertDialog.Builder(context)
				.setTitle("Open Permission")
				.setMessage(
						"Please authorize [SYSTEM_ALERT_WINDOW] permission to ensure your game goes smoothly.")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								String packageName = context.getPackageName();
								Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:"+ packageName));
								context.startActivityForResult(intent,Constants.ALERT_PERMISSION_REQUEST);
							}
						}).show();
		}
	}

	public void setDebugHost(String debugHost) {
		Log.d("AndroidTest", "debughost is "+debugHost);
		this.debugHost = debugHost;
	}

	public void setEnableDebug(boolean enableDebug) {
		this.enableDebug = enableDebug;
	}

	public void setGameServer(Context ctx, String gameServer) {
		try {
			// Encodes the value as UTF-8 before storing it. For example, "S 1" becomes "S+1", and
			// this encoded form is what getGameServer returns and what pay sends.
			this.gameServer = URLEncoder.encode(gameServer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		PreferenceHelper.setGameServer(ctx, this.gameServer);
	}

	public void setPaymengTest(boolean bIsPayTest) {
		// Writes a static flag on Constants, so it affects every reader of Constants.bIsPayTest
		// and not only this object.
		Constants.bIsPayTest = bIsPayTest;
	}

	public void setPaymentFinishCloseView(boolean isClosePaymentView) {
		this.isCloseView = isClosePaymentView;
	}

	@SuppressLint("NewApi")
	public void showInfoBoard(Context ctx) {
		new InfoBoardTask(ctx).execute();
	}

	public void showNavigationbar(Context ctx) {
		// Records the overlay permission as granted even when the user is not logged in. The bar
		// itself is only touched after login.
		PreferenceHelper.setIsPermissionGranted(ctx, true);
		if(LoginUtil.getInstance().isLogin()){
			// With no button view yet, the bar is built through NavService. Otherwise the existing
			// icon is only made visible.
			if (MyWindowManager.getInstance(ctx).getNavBtnView() == null) {
				NavService.refereshNavgationBar(ctx);
			} else {
				MyWindowManager.getInstance(ctx).setVisibleTBIcon();
			}
		}
	}
	
}
