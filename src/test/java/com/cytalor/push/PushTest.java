/*
 * Checks PushService: started by a login or ten seconds after boot, it asks /api/push/index and
 * schedules a repeating alarm that fetches again. It turns the answer into a notification and an
 * INSTALL_SHORTCUT broadcast, each opening CytalorIconPushActivity with a landing URL. Event
 * upload through the SDK is checked from the request the server records. The push host comes from
 * the debug-host preference, so one test points it at its own HttpServer to control the answer.
 * Helpers read the shadow alarm manager, notification manager and broadcast log, all of which
 * collect everything sent since the test began.
 */
package com.cytalor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cytalor.notifipush.CytalorNotificationPushHandler;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.push.comm.PushService;
import com.cytalor.push.iconpush.CytalorIconPushActivity;
import com.sun.net.httpserver.HttpServer;
import com.zenredor.hlfb.AppHost;
import com.zenredor.hlfb.MainActivity;
import com.zenredor.hlfb.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Pushes (PushService after login and boot, its alarm, notification and icon pushes) and event upload. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * setUp only starts the game; each test logs in or stores a push host itself.
	 */
	private AppHost host;
	private MainActivity game;

	@Before
	public void setUp() {
		host = new AppHost();
		game = host.startGame();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void loginStartsPushesAsNotificationAndShortcut() {
		login();
		assertNotNull(host.service(PushService.class));
		// The first push request must carry the uid stored at login and the configured app id.
		Map<String, String> ask = host.server.requests("/api/push/index").get(0);
		assertFalse(PreferenceHelper.getUid(host.app).isEmpty());
		assertEquals(PreferenceHelper.getUid(host.app), ask.get("uid"));
		assertEquals("YOUR_CYTALOR_APP_ID", ask.get("app_id"));
		// The fetch repeats every 3600000 ms, one hour.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
		assertEquals(3600000, alarm.getIntervalMs());

		List<Notification> shown = shadowOf(notifications()).getAllNotifications();
		assertEquals(1, shown.size());
		Notification notification = shown.get(0);
		// The notification uses the custom title layout; applying its RemoteViews inflates it so
		// the two texts can be read.
		assertEquals(R.layout.cytalor_notification_title, notification.contentView.getLayoutId());
		View view = notification.contentView.apply(host.app, null);
		assertEquals("Your daily reward is waiting", text(view, R.id.cytalor_tv_title));
		assertEquals("Come back and claim it", text(view, R.id.cytalor_tv_title1));
		// The content PendingIntent's saved intent opens CytalorIconPushActivity with the daily
		// promo URL.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(CytalorIconPushActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(base() + "/promo/daily", open.getStringExtra("url"));

		// The shortcut is sent as a launcher broadcast carrying a name, a Bitmap icon and the
		// intent it opens.
		List<Intent> shortcuts = shortcuts();
		assertEquals(1, shortcuts.size());
		assertEquals("New event", shortcuts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull((Bitmap) shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
		Intent target = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(CytalorIconPushActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(base() + "/promo/event", target.getStringExtra("url"));
	}

	@Test
	public void theAlarmFetchesAgain() throws Exception {
		login();
		// Firing the alarm's PendingIntent by hand and settling must make a second push request,
		// counted together with the login's.
		alarms().getScheduledAlarms().get(0).operation.send();
		host.settle();
		assertEquals(2, host.server.requests("/api/push/index").size());
	}

	@Test
	public void bootStartsPushServiceTenSecondsLater() {
		storePushHost(host.server.getHost()); // as a login before the reboot did
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// The receiver is taken before the broadcast is sent so its pending result can be
		// inspected afterwards.
		BroadcastReceiver receiver = shadowOf(host.app).getReceiversForIntent(boot).get(0);
		host.app.sendBroadcast(boot);
		// Nine seconds of main-looper time is not enough. The one more second below reaches ten,
		// and only then does the service start and make a single request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		host.settle();
		assertNull(host.service(PushService.class));
		// the broadcast, and so the process, is held until the service is started
		Future<?> held = shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture();
		assertFalse(held.isDone());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.settle();
		assertNotNull(host.service(PushService.class));
		assertTrue(held.isDone());
		assertEquals(1, host.server.requests("/api/push/index").size());
	}

	@Test
	public void aNotificationFromABitmapHasTheNotificationLayout() {
		// Constructing the handler alone must post the notification; nothing else is called.
		new CytalorNotificationPushHandler(host.app, true, "Title", "Text", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(R.layout.cytalor_notification_title, notification.contentView.getLayoutId());
		assertEquals("Title", text(notification.contentView.apply(host.app, null), R.id.cytalor_tv_title));
	}

	@Test
	public void iconPushActivityOpensTheUrlAndFinishes() {
		// The activity gets the URL as an extra, starts ACTION_VIEW with it as data and finishes
		// itself at once.
		Intent intent = new Intent(host.app, CytalorIconPushActivity.class).putExtra("url", base() + "/promo/event");
		CytalorIconPushActivity activity = Robolectric.buildActivity(CytalorIconPushActivity.class, intent).setup().get();
		Intent view = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(base() + "/promo/event", view.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eventUploadPostsTheEventWithAStableEventUid() {
		// Only InitPlatform, no login. Each of the two uploads is settled, so the server records
		// both in order.
		game.InitPlatform();
		host.settle();
		for (int i = 0; i < 2; i++) {
			CytalorGameSDK.getInstance().eventUpload(game, "category", "action", "label", "value");
			host.settle();
		}
		List<Map<String, String>> events = host.server.requests("/event/log");
		// The four arguments map to event_code, event_val, server_id and client_ext. event_uid
		// must be non-empty and the same across both uploads.
		Map<String, String> event = events.get(0);
		assertEquals("category", event.get("event_code"));
		assertEquals("action", event.get("event_val"));
		assertEquals("label", event.get("server_id"));
		assertEquals("value", event.get("client_ext"));
		assertEquals("YOUR_CYTALOR_APP_ID", event.get("app_id"));
		assertFalse(event.get("event_uid").isEmpty());
		assertEquals(event.get("event_uid"), events.get(1).get("event_uid"));
	}

	@Test
	public void noPushWithoutTriggerServerOrCreative() throws Exception {
		// A one-element array lets the handler's answer change between the three runs.
		String[] answer = new String[1];
		// A copy-on-write list, because the HttpServer's thread adds to it while the test thread
		// reads it.
		List<String> asked = new CopyOnWriteArrayList<String>();
		// Port 0 takes any free port; the chosen port is read back below for the push host.
		HttpServer push = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		push.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		push.start();
		try {
			storePushHost(host.server.getHost());
			// Case 1: the platform server is down, so no answer reaches PushService and nothing is
			// shown.
			host.server.setAvailable(false);
			startPushService();
			assertNoPush();
			host.server.setAvailable(true);

			// Case 2: push_trigger false. One request is made and no push is shown.
			storePushHost("127.0.0.1:" + push.getAddress().getPort());
			answer[0] = pushAnswer(false, base() + "/img/icon.png");
			startPushService();
			assertEquals(1, asked.size());
			assertNoPush();
			// the alarm follows the server's interval, triggered or not
			assertEquals(60000, alarms().getScheduledAlarms().get(0).getIntervalMs());

			// Case 3: triggered, but the creative image is missing on the platform server, so no
			// push is shown. The request count is cumulative, hence 2.
			answer[0] = pushAnswer(true, base() + "/img/missing.gif");
			startPushService();
			assertEquals(2, asked.size());
			assertNoPush();
		} finally {
			push.stop(0);
		}
	}

	private void assertNoPush() {
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertTrue(shortcuts().isEmpty());
	}

	/**
	 * Builds an answer with status 200, an interval of 60000 ms and one type-1 entry whose
	 * creative URL is given.
	 */
	private static String pushAnswer(boolean trigger, String creative) {
		return "{\"status\":200,\"push_interval\":60000,\"push_trigger\":" + trigger + ",\"data\":[{\"type\":1,"
				+ "\"title\":\"Icon\",\"landingpage\":\"http://x/\",\"creative\":\"" + creative
				+ "\",\"trackingpiexl\":\"\"}]}";
	}

	private void login() {
		game.InitPlatform();
		game.Login();
		host.settle();
	}

	/**
	 * The tests rely on PushService taking its host from the debug-host preference, which only
	 * counts with debug enabled.
	 */
	private void storePushHost(String pushHost) {
		PreferenceHelper.setEnableDebug(host.app, true);
		PreferenceHelper.setDebugHost(host.app, pushHost);
	}

	/**
	 * The start is only recorded by Robolectric; settling makes AppHost run the service and its
	 * network work.
	 */
	private void startPushService() {
		host.app.startService(new Intent(host.app, PushService.class));
		host.settle();
	}

	private String base() {
		return "http://" + host.server.getHost();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager notifications() {
		return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Keeps the broadcasts with the launcher's INSTALL_SHORTCUT action from all broadcasts sent so
	 * far in the test.
	 */
	private List<Intent> shortcuts() {
		List<Intent> shortcuts = new ArrayList<Intent>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				shortcuts.add(intent);
			}
		}
		return shortcuts;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
