/*
 * Drives the app's payment code under Robolectric through MainActivity, BillingUtils and Tools,
 * with Google Play answered by a PlayBillingStandIn or PaidPlay and the platform reached through
 * host.server. Each test fills the shared host field, either itself or through payGems, then acts
 * and calls host.settle() before it checks anything; tearDown stops that host. Results are read
 * from three places: the parameters host.server recorded for each path, the Unity pay messages
 * that payMessages filters out, and the activities or intent senders Robolectric saw started. The
 * retry test also reads the record the app leaves in the tbg_payment directory.
 */
package com.zenredor.hlfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.cytalor.android.trivialdrivesample.util.Inventory;
import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.BillingActivity;
import com.cytalor.platform.comm.Tools;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PlayBillingStandIn;

/** The game's payments: Google Play purchases, receipts, their retry, web payment and owned items. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

	/**
	 * Prefix of a message to the pay object. Given how UnityPlayer logs messages,
	 * "CytalorPlatformPay.IAPExternalCall(code=1&msg=PayFailed)" is one full message, and
	 * payMessages keeps "code=1&msg=PayFailed".
	 */
	private static final String PAY = "CytalorPlatformPay.IAPExternalCall(";
	/**
	 * Matches the order ids that initOrder hands out: "GP" followed by the server's counter, for
	 * example "GP10001".
	 */
	private static final String ORDER = "GP\\d+";

	/**
	 * Every test sets this before it acts, and tearDown stops it once.
	 */
	private AppHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * The plain PlayBillingStandIn's answer comes out as response 1, which Play billing v3 defines
	 * as the user cancelling.
	 */
	@Test
	public void unpaidPurchaseFailsIsReportedAndSwitchesToWebPayment() {
		MainActivity game = payGems(new PlayBillingStandIn());
		// back_url carries the server id that was given to Pay.
		Map<String, String> order = host.server.requests("/api/payment/initOrder").get(0);
		assertEquals("gems_100", order.get("pay_id"));
		assertEquals("s1", order.get("back_url"));
		// Each failure gives two messages: code 108 with the IabResult text, then the generic code
		// 1.
		assertEquals(Arrays.asList("code=108&msg=IabResult: Unable to buy item. (response: 1)",
				"code=1&msg=PayFailed"), payMessages());
		Map<String, String> error = host.server.requests("/api/pay/reporterror").get(0);
		assertTrue(error.get("order_id").matches(ORDER));
		assertEquals("IabResult: Unable to buy item. (response: 1)", error.get("err_msg"));

		// the platform answered use_3rd "1": the next payment is the web page
		game.Pay("gems_550", "s1");
		host.settle();
		// The web path starts BillingActivity without asking for a second order, as the count of
		// one below shows.
		Intent web = shadowOf(host.app).getNextStartedActivity();
		assertEquals(BillingActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("gems_550", web.getStringExtra("pay_id"));
		assertEquals(1, host.server.requests("/api/payment/initOrder").size());
	}

	/**
	 * PaidPlay returns a buy intent, so the app launches it; the test then plays Google Play's
	 * answer back into onActivityResult.
	 */
	@Test
	public void paidPurchasePostsTheReceiptAndReportsSuccess() {
		PaidPlay play = new PaidPlay();
		MainActivity game = payGems(play);
		assertNotNull(shadowOf(game).getLastIntentSenderRequest());
		String json = purchase("GPA.1", "gems_100", "tok-1");
		game.onActivityResult(BillingUtils.RC_REQUEST, Activity.RESULT_OK, purchaseResult(json));
		host.settle();
		Map<String, String> receipt = host.server.requests("/api/payment/newAndroid").get(0);
		// The purchase JSON is posted unchanged. The server accepts it because gems_100 is in its
		// catalogue and order_id is an order it issued.
		assertEquals(json, receipt.get("PurchaseInfo"));
		assertEquals("sig-1", receipt.get("signture"));
		assertTrue(receipt.get("order_id").matches(ORDER));
		assertEquals("s1", receipt.get("back_url"));
		assertEquals(Arrays.asList("code=108&msg=IabResult:  (response: 0)", "code=0&msg=PaySuccess"),
				payMessages());
		// A successful post leads to exactly one consume of the purchase's token.
		assertEquals(Arrays.asList("tok-1"), play.consumed);
	}

	@Test
	public void failedReceiptIsSavedAndRepostedWhenTheServerIsBack() throws Exception {
		String json = purchase("GPA.2", "gems_100", "tok-2");
		payWhileServerDown(json);
		// The app reports response 119 when the receipt post fails, and then the generic failure.
		List<String> heard = Arrays.asList("code=108&msg=IabResult:  (response: 119)", "code=1&msg=PayFailed");
		assertEquals(heard, payMessages());
		// This directory sits beside files/ in the app's data directory, not inside it.
		File dir = new File(host.app.getFilesDir().getParent(), "tbg_payment");
		assertEquals(1, dir.listFiles().length);
		// The record is one line with fields joined by "#=#": 0 is the app id, 1 the pay uid, 3
		// the purchase JSON, 5 the signature, 6 the server id and 7 the order id.
		String[] record = Files.readAllLines(dir.listFiles()[0].toPath()).get(0).split("#=#");
		assertEquals(8, record.length);
		assertEquals("YOUR_CYTALOR_APP_ID", record[0]);
		assertEquals(json, record[3]);
		assertEquals("sig-1", record[5]);
		assertEquals("s1", record[6]);
		assertTrue(record[7].matches(ORDER));

		// CheckBillingHandler tries again every 30 seconds
		host.server.setAvailable(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		host.settle();
		// get(0) is the repost itself. While the server is unavailable it answers 503 and records
		// nothing, so the failed first post left no entry.
		Map<String, String> repost = host.server.requests("/api/payment/newAndroid").get(0);
		assertEquals(record[1], repost.get("pay_uid"));
		assertEquals(json, repost.get("PurchaseInfo"));
		assertEquals("sig-1", repost.get("signture"));
		assertEquals(record[7], repost.get("order_id"));
		// The record is deleted once the repost succeeds.
		assertEquals(0, dir.listFiles().length);
		assertEquals(heard, payMessages()); // the game is not told the receipt went through
	}

	/**
	 * With owned set, PaidPlay lists gems_550 as already bought and answers a new buy with 7.
	 */
	@Test
	public void ownedItemIsListedAndConsumed() {
		PaidPlay play = new PaidPlay();
		play.owned = purchase("GPA.7", "gems_550", "tok-7");
		host = new AppHost(play);
		BillingUtils billing = new BillingUtils(host.startGame());
		host.settle();
		Inventory inventory = billing.getSkuDetail("gems_550");
		assertEquals("gems_550", inventory.getSkuDetails("gems_550").getSku());
		assertEquals("tok-7", inventory.getPurchase("gems_550").getToken());

		// Google Play answers "already owned" (7): the app looks the item up and consumes it
		billing.pay("gems_550", (purchase, result) -> fail("owned item reported as " + result));
		host.settle();
		assertEquals(Arrays.asList("tok-7"), play.consumed);
		// PaidPlay still lists the item after it is consumed, so querying purchases consumes tok-7
		// a second time.
		billing.queryPurchase();
		host.settle();
		assertEquals(Arrays.asList("tok-7", "tok-7"), play.consumed);
	}

	@Test
	public void thirdPartyStatusesReachUnity() {
		host = new AppHost();
		MainActivity game = host.startGame();
		int[] statuses = {10001, 10002, 10003, 10004, 42};
		String[] heard = {"code=0&msg=PaySuccess", "code=1&msg=PayFailed", "code=1&msg=PayFailed", null,
				"code=1&msg=PayFailed"};
		for (int i = 0; i < statuses.length; i++) {
			// Counting first means each round checks only the message its own broadcast caused.
			// For example, status 10004 must leave the count unchanged.
			int before = payMessages().size();
			Tools.sendBillingBroadcast(game, "third_party", null, null, statuses[i], new BillingResult());
			host.settle();
			List<String> messages = payMessages();
			assertEquals("status " + statuses[i], before + (heard[i] == null ? 0 : 1), messages.size());
			if (heard[i] != null) {
				assertEquals(heard[i], messages.get(before));
			}
		}
	}

	@Test
	public void payFailsWithoutServerOrderIdOrGooglePlay() {
		// The null Play service stands for a device without Google Play, which gives response 3 at
		// the end.
		host = new AppHost(null);
		MainActivity game = host.startGame();

		// no game server stored: only the status 3 notice
		CytalorGameSDK.getInstance().pay(game, null, "gems_100");
		host.settle();
		List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
		Intent notice = broadcasts.get(broadcasts.size() - 1);
		assertEquals(host.app.getPackageName() + ".cytalor.action.notice", notice.getAction());
		assertEquals(3, notice.getIntExtra("status", -1));
		assertTrue(host.server.requests("/api/payment/initOrder").isEmpty());

		// the platform refuses an order for no product: the dialog, no purchase; try again asks anew
		game.Pay("", "s1");
		host.settle();
		assertEquals("", host.server.requests("/api/payment/initOrder").get(0).get("pay_id"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Failed to initiate the order, do you want to try again?", shadowOf(dialog).getMessage());
		assertTrue(payMessages().isEmpty());
		assertNull(shadowOf(game).getLastIntentSenderRequest());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// Pressing retry posts the empty order again, which raises the count to two.
		assertEquals(2, host.server.requests("/api/payment/initOrder").size());

		// no Google Play on the device: billing unavailable (3)
		game.Pay("gems_100", "s1");
		host.settle();
		assertEquals(Arrays.asList("code=108&msg=IabResult:  (response: 3)", "code=1&msg=PayFailed"),
				payMessages());
	}

	/** Starts the game with Google Play answering as play does and buys gems_100 on server s1. */
	private MainActivity payGems(PlayBillingStandIn play) {
		// The calls below come in a game's order: platform, login, payment init for s1, then the
		// purchase, with one settle at the end.
		host = new AppHost(play);
		MainActivity game = host.startGame();
		game.InitPlatform();
		game.Login();
		game.InitPay("s1");
		game.Pay("gems_100", "s1");
		host.settle();
		return game;
	}

	/** Buys gems_100 with Google Play answering paid; the receipt post finds the server down. */
	private void payWhileServerDown(String json) {
		// payGems settles while the server is still up, so the order is issued and only the
		// receipt post meets the outage.
		MainActivity game = payGems(new PaidPlay());
		host.server.setAvailable(false);
		game.onActivityResult(BillingUtils.RC_REQUEST, Activity.RESULT_OK, purchaseResult(json));
		host.settle();
	}

	/** The messages the app sent to Unity's pay object. */
	private List<String> payMessages() {
		List<String> messages = new ArrayList<String>();
		for (String message : host.unityMessages()) {
			if (message.startsWith(PAY)) {
				// Drops the prefix and the closing parenthesis.
				messages.add(message.substring(PAY.length(), message.length() - 1));
			}
		}
		return messages;
	}

	private static String purchase(String orderId, String sku, String token) {
		// The JSON is shaped like Play's INAPP_PURCHASE_DATA. The server looks up its catalogue by
		// productId.
		return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
				+ "\",\"developerPayload\":\"com.zenredor.hlfb\"}";
	}

	/** Google Play's answer to the buy screen. */
	private static Intent purchaseResult(String json) {
		// These are the extras Play billing v3 puts on the buy screen's result. The signature is
		// always "sig-1", which the receipt tests compare.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", "sig-1");
	}

	/** Google Play answering paid: the buy screen opens, consumes succeed; owned lists one item. */
	static class PaidPlay extends PlayBillingStandIn {
		/**
		 * The app may consume on another thread while the test reads this list; the copy-on-write
		 * list keeps the two from clashing.
		 */
		final List<String> consumed = new CopyOnWriteArrayList<String>();
		String owned;

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			Bundle b = new Bundle();
			// 0 opens the buy screen; 7 is Play's "item already owned", given whenever owned is
			// set.
			b.putInt("RESPONSE_CODE", owned == null ? 0 : 7);
			// shadowOf(game).getLastIntentSenderRequest() sees this being launched; the empty
			// Intent opens nothing.
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			Bundle b = super.getPurchases(apiVersion, packageName, type, token);
			if (owned != null) {
				// The owned item is added to the lists that super returned.
				b.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(owned);
				b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("sig-owned");
			}
			return b;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			Bundle b = super.getSkuDetails(apiVersion, packageName, type, skus);
			if (owned != null) {
				// This entry is added whichever SKUs were asked for, as long as an item is owned.
				b.getStringArrayList("DETAILS_LIST").add("{\"productId\":\"gems_550\",\"price\":\"$4.99\"}");
			}
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String token) {
			// Every call succeeds and is recorded, repeats included, which lets the owned test
			// count two consumes of one token.
			consumed.add(token);
			return 0;
		}
	}
}
