/*
 * Bridges a Unity game to the Cytalor platform SDK, in-app billing, AppsFlyer analytics and JPush
 * local notifications. Unity calls the public methods by name; most of them only pack their
 * arguments into a Message and post it to the handler. The handler's switch unpacks msg.obj and
 * runs the matching private handle method on the handler's thread. Results flow back the other
 * way: the NoticeListener and BillingResultListener built in onCreate call the callback methods,
 * which format a "code=..&msg=.." string and send it to the Unity objects CytalorPlatformUser or
 * CytalorPlatformPay. handleInitPlatform is where AppsFlyer and the SDK are initialized, and
 * billingUtils and both receivers exist only from onCreate onward.
 */
package com.zenredor.hlfb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.appsflyer.AppsFlyerLib;
import com.example.unity3d_jpush_demo.UnityPluginActivity;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.AppflyerEvent;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.BillingStatus;
import com.cytalor.platform.billing.ExitHandler;
import com.cytalor.platform.comm.BillingReceiver;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.NoticeReceiver;
import com.cytalor.platform.listener.BillingResultListener;
import com.cytalor.platform.listener.NoticeListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import ru.lenovo.banner_2;

public class MainActivity extends UnityPluginActivity {

	/**
	 * Message codes for the handler's switch; each posting bridge method uses exactly one, and the
	 * values only need to be distinct from each other.
	 */
	private static final int Init = 1;
	private static final int Login = 2;
	private static final int Logout = 3;
	private static final int ShowToolBar = 4;
	private static final int HideToolBar = 5;
	private static final int ShowAnnouncementInfo = 6;

	private static final int InitPay = 11;
	private static final int Pay = 12;
	
	private static final int Exit = 21;

	private static final int SubmitLoginGameRole = 101;
	private static final int SubmitSpecial = 102;

	private static final int AFEvent = 105;
	private static final int AFUid = 106;
	private static final int AFPurchase = 107;
	private static final int Consume = 110;
	
	private static final int DiamondAdd = 115;
	private static final int DiamondConsumed = 116;
	
	private static final int BuyLimitedBox = 117;
	private static final int BuyBread = 118;

	/**
	 * Built in onCreate and kept so onDestroy can call onDestory on them; null before onCreate
	 * runs.
	 */
	private NoticeReceiver noticeReceiver;
	private BillingReceiver billingReceiver;
	
	/**
	 * Shared by handlePay, which hands it to the SDK's pay call, and by onActivityResult, which
	 * forwards purchase results to its IabHelper.
	 */
	private BillingUtils billingUtils;


	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each case casts msg.obj to the type its sender stored; a null obj or a too-short
			// array returns early, which only skips super.handleMessage, a no-op in Handler.
			switch (msg.what) {
			case Init:
				handleInitPlatform();
				break;
			case Login:
				handleLogin();
				break;
			case ShowToolBar:
				handleShowToolBar();
				break;
			case HideToolBar:
				handleHideToolBar();
				break;
			case ShowAnnouncementInfo:
				handleShowAnnouncementInfo();
				break;
			case Logout:
				handleLogout();
				break;
			case InitPay:
				if (msg.obj != null) {
					String serverId = (String) msg.obj;
					handleInitPay(serverId);
				} else {
					return;
				}
				break;
			case Pay:
				if (msg.obj != null) {
					// No length check here, because Pay always builds a two-element array of
					// productId then serverId.
					String[] info = ((String[]) msg.obj);
					String productId = info[0];
					String serverId = info[1];
					handlePay(productId, serverId);
				} else {
					return;
				}
				break;
			case Exit:
				handleExit();
				break;
			case SubmitLoginGameRole:
				if (msg.obj != null) {
					String[] args = ((String[]) msg.obj);
					if (args.length >= 2) {
						String gameServerId = args[0];
						String roleId = args[1];
						handleSubmitLoginGameRole(gameServerId,
								roleId);
					} else {
						return;
					}
				} else {
					return;
				}
				break;
				
			case SubmitSpecial:
				if (msg.obj != null) {
					String eventToken = (String) msg.obj;
					handleSubmitSpecial(eventToken);
				} else {
					return;
				}
				
				break;

			case AFEvent:
				if(msg.obj != null) {
					String event_name = ((String) msg.obj);
					handleAFEvent(event_name);
				} else {
					return;
				}
				break;
			case AFUid:
				if(msg.obj != null) {
					String uid = ((String) msg.obj);
					handleAFSetUid(uid);
				} else {
					return;
				}
				break;
			case AFPurchase:
				if(msg.obj != null) {
					String[] info = ((String[]) msg.obj);
					if(info.length >= 3) {
						String af_revenue = info[0];
						String af_content_id = info[1];
						String af_content_type = info[2];
						handleAFPurchase(af_revenue, af_content_id, af_content_type);
					} else {
						return;
					}
				} else {
					return;
				}
				break;
				
			case Consume:
				if(msg.obj != null) {
					String[] info = ((String[]) msg.obj);
					if(info.length >= 4) {
						String af_amount = info[0];
						String af_server_id = info[1];
						handleConsumeEvent(af_amount, af_server_id);
					} else {
						return;
					}
				} else {
					return;
				}
				break;
				
			case DiamondAdd:
				if(msg.obj != null) {
					String diamond = ((String) msg.obj);
					handleDiamondReceived(diamond);
				} else {
					return;
				}
				break;
				
			case DiamondConsumed:
				if(msg.obj != null) {
					String diamond = ((String) msg.obj);
					handleDiamondConsumed(diamond);
				} else {
					return;
				}
				break;
			
			case BuyLimitedBox:
				if(msg.obj != null) {
					String limitBox = ((String) msg.obj);
					handleBuyLimitedBox(limitBox);
				} else {
					return;
				}
				break;
				
			case BuyBread:
				if(msg.obj != null) {
					String bread = ((String) msg.obj);
					handleBuyBread(bread);
				} else {
					return;
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void InitPlatform() {
		handler.sendEmptyMessage(Init);
	}

	public void Login() {
		handler.sendEmptyMessage(Login);
	}

	public void ShowToolBar() {
		handler.sendEmptyMessage(ShowToolBar);
	}

	public void HideToolBar() {
		handler.sendEmptyMessage(HideToolBar);
	}

	public void ShowAnnouncementInfo() {
		handler.sendEmptyMessage(ShowAnnouncementInfo);
	}

	public void Logout() {
		handler.sendEmptyMessage(Logout);
	}

	public void InitPay(String serverId) {
		Message msg = new Message();
		msg.what = InitPay;
		msg.obj = serverId;
		handler.sendMessage(msg);
	}

	public void Pay(String productId, String serverId) {
		Message msg = new Message();
		msg.what = Pay;
		msg.obj = new String[] { productId, serverId };
		handler.sendMessage(msg);
	}
	
	public void Exit() {
		handler.sendEmptyMessage(Exit);
	}

	public void SubmitLoginGameRole(String gameServerId, String roleId) {
		Message msg = new Message();
		msg.what = SubmitLoginGameRole;
		msg.obj = new String[] { gameServerId, roleId };
		handler.sendMessage(msg);
	}

	public void SubmitSpecial(String eventToken) {
		Message msg = new Message();
		msg.what = SubmitSpecial;
		msg.obj = eventToken;
		handler.sendMessage(msg);
	}
	
	public void AFEvent(String eventName) {
		Message m = new Message();
		m.what = AFEvent;
		m.obj = eventName;
		handler.sendMessage(m);
	}
	
	public void AFSetUid(String uid) {
		Message m = new Message();
		m.what = AFUid;
		m.obj = uid;
		handler.sendMessage(m);
	}

	public void AFPurchase(String af_revenue, String af_content_id, String af_content_type) {
		Message m = new Message();
		m.what = AFPurchase;
		m.obj = new String[] {af_revenue, af_content_id, af_content_type};
		handler.sendMessage(m);
	}
	
	public void ConsumeEvent(String amount, String game_server_id) {
		Message m = new Message();
		m.what = Consume;
		// the handler expects at least four entries; only the first two are used
		String[] info = new String[4];
		info[0] = amount;
		info[1] = game_server_id;
		m.obj = info;
		handler.sendMessage(m);
	}
	
	public void DiamondReceived(String diamond) {
		Message m = new Message();
		m.what = DiamondAdd;
		m.obj = diamond;
		handler.sendMessage(m);
	}
	
	public void DiamondConsumed(String diamond) {
		Message m = new Message();
		m.what = DiamondConsumed;
		m.obj = diamond;
		handler.sendMessage(m);
	}
	
	public void BuyLimitedBox(String limitbox) {
		Message m = new Message();
		m.what = BuyLimitedBox;
		m.obj = limitbox;
		handler.sendMessage(m);
	}
	
	public void BuyBread(String bread) {
		Message m = new Message();
		m.what = BuyBread;
		m.obj = bread;
		handler.sendMessage(m);
	}
	
	/**
	 * Runs directly on the caller's thread rather than through the handler; the id is what
	 * CancelLocalNotification later uses to remove this notification.
	 */
	public void AddLocalNotification(long id, String msg, int day, int hour, int min, int interval_hour,int interval_min, int intervalday){
	    JPushLocalNotification ln = new JPushLocalNotification();
	    ln.setBroadcastTime(day, hour, min,interval_hour,interval_min,intervalday);
	    ln.setContent(msg);
	    ln.setNotificationId(id);
	    JPushInterface.addLocalNotification(this, ln);
	}

	public void CancelLocalNotification(long id){
	    JPushInterface.removeLocalNotification(this, id);
	}

	public void ClearLocalNotifications(){
		JPushInterface.clearLocalNotifications(this);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results with request code 10001 reach the billing helper; any other result stops at
		// the superclass.
		if (requestCode == 10001) {
			billingUtils.IabHelper().handleActivityResult(requestCode, resultCode, data);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		banner_2.lenovo(this);
		super.onCreate(savedInstanceState);
		// The device id is pushed to Unity as soon as the activity is created, before InitPlatform
		// has been called.
		String udid = new DeviceUuidFactory(this).getDeviceUuid().toString();
		UnityPlayer.UnitySendMessage("PlatformInitInfo", "SetDeviceId", udid);

		NoticeListener noticeListener = new NoticeListener() {
			@Override
			public void noticeResult(int resultCode) {
				// Result codes other than 0, 1, 2, 4 and 9 are ignored.
				switch (resultCode) {

				// Login and registration both end in the same LoginSuccess message, so Unity
				// cannot tell them apart.
				case Constants.LOGIN_SUCCESS:// 登录成功
				case Constants.REGISTER_SUCCESS:// 注册成功
					callbackLoginSuccess();
					break;

				case Constants.LOGIN_FAILED:// 登录失败
					callbackLoginFailed();
					break;
				case Constants.EXIT_ACCOUNT:// 退出帐号
					callbackExitAccount();
					break;

				case Constants.AUTO_LOGIN_FAILED: // 自动登录失败
					callbackAutoLoginFailed();
					break;
				}
			}
		};

		noticeReceiver = new NoticeReceiver(this, noticeListener);

		billingUtils = new BillingUtils(this);
		BillingResultListener billingResultListener = new BillingResultListener() {

			@Override
			public void thirdPartyBillingResult(BillingStatus bs, BillingResult br) {
				// FAIL and CANCEL both produce PayFailed with code 1, so a cancelled payment looks
				// the same to Unity as a failed one.
				switch (bs) {
				case FAIL:
					callbackPayFailed();
					break;
				case CANCEL:
					callbackPayFailed();
					break;
				case SUCCESS:
					callbackPaySuccess();
					break;
				}
			}

			@Override
			public void billingResult(Purchase purchase, IabResult result) {
				// The raw result text goes to Unity with code 108 before the success or failure
				// message, so each billing result reaches Unity as two pay messages.
				sendMessageToUnityPay(108, result.toString());
				result.getResponse();
				result.getMessage();
				if (result.isSuccess()) {
					callbackPaySuccess();
					// 购买成功
				} else {
					callbackPayFailed();
				}
			}
		};
		billingReceiver = new BillingReceiver(this, billingResultListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Teardown runs after super.onDestroy; the receivers are dereferenced without a null
		// check, so they must have been built in onCreate.
		CytalorGameSDK.getInstance().onDestoryNavigationbar(this);
		noticeReceiver.onDestory();
		billingReceiver.onDestory();

	}

	/* handle actual actions */

	@SuppressLint("NewApi")
	private void handleInitPlatform() {
		DeviceUuidFactory uuidFactory = new DeviceUuidFactory(this);
		// TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission; the IMEI and device
		// uuid are handed to AppsFlyer before its init and startTracking calls.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		AppsFlyerLib.getInstance().setImeiData(imei);
		AppsFlyerLib.getInstance().setAndroidIdData(uuidFactory.getDeviceUuid().toString());
		AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null);
		AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");

		CytalorGameSDK.getInstance().initialize(this, "YOUR_CYTALOR_APP_ID", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// InitSuccess with code 0 is sent as soon as initialize returns, not from any SDK
		// callback.
		sendMessageToUnityUser(0, "InitSuccess");
	}

	private void handleLogin() {
		CytalorGameSDK.getInstance().login(this);
	}

	private void handleShowToolBar() {
		CytalorGameSDK.getInstance().showNavigationbar(this);
	}

	private void handleHideToolBar() {
		CytalorGameSDK.getInstance().invisibleNavigationbar(this);
	}

	private void handleShowAnnouncementInfo() {
		CytalorGameSDK.getInstance().showInfoBoard(this);
	}

	private void handleLogout() {
		LoginUtil.getInstance().logout(this);
	}

	private void handleInitPay(String serverId) {
		CytalorGameSDK.getInstance().setGameServer(this, serverId);
	}

	private void handlePay(String productId, String serverId) {
		// The game server is set from serverId, the second argument, before every payment,
		// replacing whatever InitPay set.
		CytalorGameSDK.getInstance().setGameServer(this, serverId);
		CytalorGameSDK.getInstance().setPaymentFinishCloseView(false);
		CytalorGameSDK.getInstance().pay(this, billingUtils, productId);
	}

	private void handleExit() {
		ExitHandler.getInstance().onDestory(this);
	}
	
	private void handleSubmitLoginGameRole(String gameServerId, String roleId) {
		CytalorGameSDK.getInstance().reportGamePlay(this, gameServerId, roleId);
	}

	private void handleSubmitSpecial(String eventToken) {
		// Matching is exact and case-sensitive; a token other than the three listed reports
		// nothing, and at most one branch can match.
		if(eventToken.equals("CreateRole")) {
			CytalorGameSDK.getInstance().reportEvent(AppflyerEvent.CREATE_ROLE, null);
		}
		
		if(eventToken.equals("ValideUser")) {
			CytalorGameSDK.getInstance().reportEvent(AppflyerEvent.VALIDE_USER, null);
		}
		
		if(eventToken.equals("SeniorUser")) {
			CytalorGameSDK.getInstance().reportEvent(AppflyerEvent.SENIOR_USER, null);
		}
	}

	private void handleAFEvent(String event_name) {
		AppsFlyerLib.getInstance().trackEvent(this, event_name, null);
	}

	private void handleAFSetUid(String uid) {
		AppsFlyerLib.getInstance().setCustomerUserId(uid);
	}

	private void handleAFPurchase(String af_revenue, String af_content_id, String af_content_type) {
		// Revenue is passed on as the same string Unity sent, and the currency is always fixed to
		// USD.
		Map<String, Object> eventvalue = new HashMap<String, Object>();
		eventvalue.put("af_revenue", af_revenue);
		eventvalue.put("af_content_type", af_content_type);
		eventvalue.put("af_content_id", af_content_id);
		eventvalue.put("af_currency","USD");
		AppsFlyerLib.getInstance().trackEvent (this, "af_purchase",
		           eventvalue);
	}
	
	/**
	 * Only amount and server id come from the caller; the item fields and game id are constants,
	 * and time is in whole seconds, e.g. 12345678 ms gives "12345".
	 */
	private void handleConsumeEvent(String amount, String game_server_id) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("amount", amount);
		data.put("cp_item_amount", "1");
		data.put("cp_item_id", "0");
		data.put("cp_item_name", "default");
		data.put("game_id", "YOUR_GAME_ID");
		data.put("server_id", game_server_id);
		data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
		CytalorGameSDK.getInstance().reportEvent(AppflyerEvent.CONSUME_EVENT, data);
	}

	/**
	 * This and the three handlers below share one pattern: the event name doubles as the single
	 * key of its value map.
	 */
	private void handleDiamondReceived(String diamond) {
		Map<String, Object> eventvalue = new HashMap<String, Object>();
		eventvalue.put("DiamondReceived", diamond);
		AppsFlyerLib.getInstance().trackEvent (this, "DiamondReceived",
		           eventvalue);
	}
	
	private void handleDiamondConsumed(String diamond) {
		Map<String, Object> eventvalue = new HashMap<String, Object>();
		eventvalue.put("DiamondConsumed", diamond);
		AppsFlyerLib.getInstance().trackEvent (this, "DiamondConsumed",
		           eventvalue);
	}
	
	private void handleBuyLimitedBox(String limitBox) {
		Map<String, Object> eventvalue = new HashMap<String, Object>();
		eventvalue.put("BuyLimitedBox", limitBox);
		AppsFlyerLib.getInstance().trackEvent (this, "BuyLimitedBox",
		           eventvalue);
	}
	
	private void handleBuyBread(String bread) {
		Map<String, Object> eventvalue = new HashMap<String, Object>();
		eventvalue.put("BuyBread", bread);
		AppsFlyerLib.getInstance().trackEvent (this, "BuyBread",
		           eventvalue);
	}

	private void callbackLoginSuccess() {
		// The info part carries uid and token joined by '&', e.g. uid u1 and token t1 give
		// "code=2&msg=LoginSuccess&info=u1&t1", so a receiver splitting on '&' sees four pieces.
		String sub = String.format("%s&%s", LoginUtil.getInstance().getUid(this),
				LoginUtil.getInstance().getToken(this));
		sendMessageToUnityUser(2, "LoginSuccess", sub);
	}

	private void callbackLoginFailed() {
		sendMessageToUnityUser(5, "LoginFailed");
	}

	private void callbackExitAccount() {
		sendMessageToUnityUser(7, "ExitAccount");
	}

	/**
	 * Sends nothing to Unity; a failed auto login falls back to the SDK's regularLogin.
	 */
	private void callbackAutoLoginFailed() {
		CytalorGameSDK.getInstance().regularLogin(this);
	}

	private void callbackPaySuccess() {
		sendMessageToUnityPay(0, "PaySuccess");
	}

	private void callbackPayFailed() {
		sendMessageToUnityPay(1, "PayFailed");
	}

	/**
	 * User channel codes used here: 0 InitSuccess, 2 LoginSuccess, 5 LoginFailed, 7 ExitAccount.
	 */
	private void sendMessageToUnityUser(int code, String message) {
		UnityPlayer.UnitySendMessage("CytalorPlatformUser",
				"UserExternalCall", String.format("code=%s&msg=%s",
						code, message));
	}

	private void sendMessageToUnityUser(int code, String message, String sub) {
		UnityPlayer.UnitySendMessage("CytalorPlatformUser",
				"UserExternalCall", String.format(
						"code=%s&msg=%s&info=%s", code, message, sub));
	}

	/**
	 * Pay channel codes used here: 0 PaySuccess, 1 PayFailed, and 108 carrying the raw billing
	 * result text.
	 */
	private void sendMessageToUnityPay(int code, String message) {
		UnityPlayer.UnitySendMessage("CytalorPlatformPay",
				"IAPExternalCall",
				String.format("code=%s&msg=%s", code, message));
	}
}
