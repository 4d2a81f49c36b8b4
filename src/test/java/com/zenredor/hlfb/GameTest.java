/*
 * Calls MainActivity's Unity-facing methods without logging in and checks their effects. The
 * checks cover messages logged for Unity, requests the platform server records, stored
 * preferences, scheduled alarms and AppsFlyer's debug log. AppsFlyer logs on its own threads, so
 * its lines are awaited by polling, not by settling. Each test gets a new AppHost and game from
 * setUp.
 */
package com.zenredor.hlfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Message;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.comm.PreferenceHelper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** The game's calls on MainActivity that don't need a login. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private AppHost host;
	private MainActivity game;

	@Before
	public void setUp() {
		host = new AppHost();
		// AppsFlyer's debug log must be on before the game starts, or awaitAppsFlyer has no lines
		// to find.
		AppsFlyerLib.getInstance().setDebugLog(true);
		game = host.startGame();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void startSendsTheStableDeviceIdToUnity() {
		// The expected id is the name-based UUID of the ANDROID_ID bytes AppHost stored in
		// Settings.Secure. It must be the first message to Unity, and DeviceUuidFactory must give
		// the same one.
		String uuid = UUID.nameUUIDFromBytes(AppHost.ANDROID_ID.getBytes()).toString();
		assertEquals("PlatformInitInfo.SetDeviceId(" + uuid + ")", host.unityMessages().get(0));
		assertEquals(uuid, new DeviceUuidFactory(host.app).getDeviceUuid().toString());
	}

	@Test
	public void initPlatformInitializesTheSdkAndTellsUnity() {
		game.InitPlatform();
		host.settle();
		// Code 0 with InitSuccess is the success message to Unity.
		assertTrue(host.unityMessages().contains("CytalorPlatformUser.UserExternalCall(code=0&msg=InitSuccess)"));
		assertEquals("YOUR_CYTALOR_APP_ID", PreferenceHelper.getAppId(host.app));
		assertTrue(PreferenceHelper.isReportActive(host.app));
		// NavService preloads the navigation, without a button before login
		assertEquals(1, host.server.requests("/api/navigation/getNew").size());
		assertFalse(PreferenceHelper.getNavJson(host.app).isEmpty());
		assertNull(com.cytalor.platform.manager.MyWindowManager.getInstance(host.app).getNavBtnView());
		awaitAppsFlyer("sendTrackingWithEvent: Active");
	}

	@Test
	public void gameRoleIsStoredAndReported() {
		game.InitPlatform();
		// The role is submitted without settling after InitPlatform. The first init request must
		// carry the server and role.
		game.SubmitLoginGameRole("s7", "role42");
		host.settle();
		assertEquals("role42", PreferenceHelper.getRoleId(host.app));
		List<Map<String, String>> inits = host.server.requests("/api/game/init");
		assertEquals("s7", inits.get(0).get("server_id"));
		assertEquals("role42", inits.get(0).get("role_id"));
		assertEquals("YOUR_CYTALOR_APP_ID", inits.get(0).get("app_id"));
	}

	@Test
	public void eventsReachAppsFlyer() {
		game.InitPlatform();
		game.SubmitSpecial("CreateRole");
		game.AFEvent("level_up");
		game.AFPurchase("4.99", "gems_550", "gems");
		game.DiamondReceived("50");
		game.DiamondConsumed("20");
		game.BuyLimitedBox("box1");
		game.BuyBread("bread1");
		game.AFSetUid("player42");
		host.settle();
		// SubmitSpecial("CreateRole") shows up as the event "Role" and AFPurchase as
		// "af_purchase"; AFSetUid sets AppsFlyer's user id.
		for (String event : new String[] {"Role", "level_up", "af_purchase", "DiamondReceived",
				"DiamondConsumed", "BuyLimitedBox", "BuyBread"}) {
			awaitAppsFlyer("sendTrackingWithEvent: " + event);
		}
		assertEquals("player42", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
	}

	@Test
	public void consumeIsReportedToThePlatformAndAppsFlyer() {
		game.InitPlatform();
		game.ConsumeEvent("100", "s1");
		host.settle();
		Map<String, String> report = host.server.requests("/api/pay/reportconsume").get(0);
		assertEquals("100", report.get("amount"));
		assertEquals("s1", report.get("server_id"));
		// cp_item_id is sent as "0" even though ConsumeEvent receives no item.
		assertEquals("0", report.get("cp_item_id"));
		awaitAppsFlyer("sendTrackingWithEvent: Consume");
	}

	@Test
	public void localNotificationsAreScheduledCancelledAndCleared() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		long now = System.currentTimeMillis();
		// The test expects 24, 2 and 30 to add up to a delay of 26 h 30 min, that is (26 * 60 +
		// 30) * 60000 = 95,400,000 ms, within 5 s. The 1 goes with a 24-hour repeat, and id 8's 0
		// with an interval of 0.
		game.AddLocalNotification(7, "Come back", 1, 2, 30, 24, 0, 0);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		long delay = ((24 + 2) * 60 + 30) * 60000L;
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - delay) < 5000);
		assertEquals(24 * 3600000L, alarm.getIntervalMs());

		game.AddLocalNotification(8, "Once", 0, 0, 10, 0, 0, 0);
		// Cancelling id 7 leaves only the one-time alarm; clearing then removes every scheduled
		// alarm.
		game.CancelLocalNotification(7);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(0, alarms.getScheduledAlarms().get(0).getIntervalMs());
		game.ClearLocalNotifications();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void exitTearsTheSdkDownAndFinishes() {
		// Exit must tear the singleton down, so getInstance afterwards returns a different object.
		CytalorGameSDK before = CytalorGameSDK.getInstance();
		game.Exit();
		host.settle();
		assertTrue(game.isFinishing());
		assertNotSame(before, CytalorGameSDK.getInstance());
	}

	@Test
	public void droppedPayloadsAndUnknownTokensDoNothing() {
		game.InitPlatform();
		host.settle();
		// Messages 101 and 110, null, empty and lowercase tokens must produce no init or consume
		// request, no stored game server and no Role event. "createrole" is not taken for
		// "CreateRole".
		game.handler.sendMessage(Message.obtain(game.handler, 101, new String[] {"s1"}));
		game.handler.sendMessage(Message.obtain(game.handler, 110, new String[] {"100", "s1"}));
		game.InitPay(null);
		game.SubmitSpecial(null);
		game.SubmitSpecial("");
		game.SubmitSpecial("createrole");
		host.settle();
		assertTrue(host.server.requests("/api/game/init").isEmpty());
		assertTrue(host.server.requests("/api/pay/reportconsume").isEmpty());
		assertEquals("", PreferenceHelper.getGameServer(host.app));
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer_5.4.3")) {
			assertFalse(item.msg, item.msg.contains("sendTrackingWithEvent: Role"));
		}
	}

	/** AppsFlyer logs each event it tracks (debug log on), on its own threads. */
	static void awaitAppsFlyer(String text) {
		// Polls up to 200 times, 25 ms apart (about 5 s), rescanning the whole log each time.
		// Since the log is never cleared, a matching line from earlier in the test also counts.
		for (int i = 0; i < 200; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer_5.4.3")) {
				if (item.msg != null && item.msg.contains(text)) {
					return;
				}
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("AppsFlyer never logged " + text);
	}
}
