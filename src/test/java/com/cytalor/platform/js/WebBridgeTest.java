/*
 * Robolectric tests of the JavaScript bridge that the platform's pages call under the name
 * CytalorPfJs. The tests take the bridge object straight from each screen's WebView and check what
 * the app does: screens started or finished, dialogs, toasts, Unity messages, broadcasts and
 * server requests. The PostingWebView shadow, set for the whole class by @Config, records each
 * postUrl so the payment page's form posts can be compared. Helpers open each screen the way the
 * game would, then find its first WebView and bridge.
 */
package com.cytalor.platform.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.TabActivity;
import com.cytalor.platform.billing.BillingActivity;
import com.cytalor.platform.cache.WebViewCacheManager;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LanguageUtil.STRING_ID;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.view.PullToRefreshWebView;
import com.zenredor.hlfb.AppHost;
import com.zenredor.hlfb.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The platform pages' CytalorPfJs calls on the screens the app opens, overlay permission, web cache. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebBridgeTest.PostingWebView.class)
public class WebBridgeTest {

	/** Robolectric's WebView drops posts: this one keeps each (url and body) and opens the page. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Each post as url, a space and the body as text; tests read it through Shadow.extract.
		 */
		final List<String> posts = new ArrayList<String>();

		@Implementation
		protected void postUrl(String url, byte[] body) {
			posts.add(url + " " + new String(body));
			// Adds the posted url to the shadow's history, as opening the page would.
			pushEntryToHistory(url);
		}
	}

	/**
	 * Prefix of payment messages to the game; as the checks below use them, code 0 is success and
	 * 1 failure.
	 */
	private static final String PAY = "CytalorPlatformPay.IAPExternalCall(code=";
	private static final String PAY_FAILED = PAY + "1&msg=PayFailed)";

	private AppHost host;
	private MainActivity game;

	@Before
	public void setUp() {
		host = new AppHost();
		game = host.startGame();
		game.InitPlatform();
		host.settle();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void loginScreenPageLogsIn() {
		PlatformMainActivity screen = loginScreen();
		// account() builds the JSON a page would pass, with token "tk" plus the uid, so the
		// success info reads 501&tk501.
		bridge(screen).clickOnAndroidForLogin(account("501"));
		host.settle();
		assertTrue(screen.isFinishing());
		assertTrue(host.unityMessages().contains("CytalorPlatformUser.UserExternalCall(code=2&msg=LoginSuccess&info=501&tk501)"));

		// logged in now: silent login goes first, fails for the page's account and opens the screen
		screen = loginScreen();
		bridge(screen).clickOnAndroidForRegister(account("502"));
		host.settle();
		// A register is expected to broadcast status 2 and a guest upgrade status 6;
		// assertLoggedIn accepts any broadcast carrying it.
		assertLoggedIn(screen, "502", 2);
		assertTrue(host.unityMessages().contains("CytalorPlatformUser.UserExternalCall(code=2&msg=LoginSuccess&info=502&tk502)"));

		screen = loginScreen();
		bridge(screen).clickOnAndroidForGuestUpgraded(account("503"));
		host.settle();
		assertLoggedIn(screen, "503", 6);
	}

	@Test
	public void accountPageDrivesItsScreen() {
		TabActivity page = accountPage();
		WebView web = webOf(page);
		JavaScriptInterface js = bridge(page);
		View bar = page.findViewById(20000);
		assertTrue(texts(bar).contains("Cytalor"));
		// Setting a page title and then clearing it returns to the default frame, whose texts hold
		// Cytalor.
		js.clickOnAndroidForSetTitle("{\"title\":\"Shop\"}");
		assertTrue(texts(bar).contains("Shop"));
		js.clickOnAndroidForClearTitle();
		assertFalse(texts(bar).contains("Shop"));
		assertTrue(texts(bar).contains("Cytalor"));

		js.clickOnAndroidForAlertDialog("{\"title\":\"Buy\",\"message\":\"Sure?\",\"buttons\":["
				+ "{\"button_title\":\"No\",\"button_callback\":\"NULL\"},{\"button_title\":\"Yes\",\"button_callback\":\"onYes\"}]}");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sure?", shadowOf(alert).getMessage());
		// Clicking the positive button loads its callback name as a javascript: URL in the page.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("javascript: onYes()", shadowOf(web).getLastLoadedUrl());

		js.clickOnAndroidForShowLoading();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		js.clickOnAndroidForDismissLoading();
		assertFalse(loading.isShowing());

		js.clickOnAndroidForErrorMessage("Oops");
		assertEquals("Oops", ShadowToast.getTextOfLatestToast());
		assertEquals("YOUR_CYTALOR_APP_ID", js.clickOnAndroidForGetAppId());
		// The device id given to pages is AppHost.ANDROID_ID as it stands.
		assertEquals(AppHost.ANDROID_ID, js.clickOnAndroidForGetDeviceId());
		js.clickOnAndroidForReloadWebPage();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		js.clickOnAndroidForCloseView();
		assertTrue(page.isFinishing());
	}

	@Test
	public void accountPageOpensOtherScreensAndExits() {
		JavaScriptInterface js = bridge(accountPage());
		js.clickOnAndroidForCallBrowser("http://example.com/help");
		Intent browser = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/help", browser.getDataString());
		// With activity checking on, a browser call with an empty url that no app resolves must
		// start nothing rather than throw.
		shadowOf(host.app).checkActivities(true);
		js.clickOnAndroidForCallBrowser(""); // no app views it: nothing opens
		assertNull(shadowOf(host.app).getNextStartedActivity());
		js.clickOnAndroidForNewWebview("http://example.com/news");
		TabActivity news = host.open(TabActivity.class);
		// The new page's url has a query added, so only its start is compared.
		assertTrue(shadowOf(webOf(news)).getLastLoadedUrl().startsWith("http://example.com/news?"));

		// No mail or SMS app is installed here, so each share shows the matching not-supported
		// alert.
		js.clickOnAndroidShareMail("hi");
		assertEquals(LanguageUtil.getString(host.app, STRING_ID.tb_do_not_support_email),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		js.clickOnAndroidShareSms("hi");
		assertEquals(LanguageUtil.getString(host.app, STRING_ID.tb_do_not_support_sms),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The changed account is stored, and the next regular login sends it to newLogin without
		// opening a screen.
		js.clickOnAndroidForChangePassword("{\"username\":\"ann\",\"password\":\"s3cret\"}");
		CytalorGameSDK.getInstance().regularLogin(game); // silent login with the stored account
		host.settle();
		List<Map<String, String>> silent = host.server.requests("/api/user/newLogin");
		assertEquals("ann", silent.get(0).get("username"));
		assertEquals("s3cret", silent.get(0).get("password"));

		CytalorGameSDK sdk = CytalorGameSDK.getInstance();
		// Exiting from a page finishes that page and the game and replaces the SDK instance, so
		// getInstance returns a new object.
		bridge(news).clickOnAndroidForExitApp();
		host.settle();
		assertTrue(news.isFinishing());
		assertTrue(game.isFinishing());
		assertNotSame(sdk, CytalorGameSDK.getInstance());
	}

	@Test
	public void paymentPageResultsReachTheGameAndPullPostsItAgain() {
		BillingActivity page = paymentPage("gems_550");
		List<String> posts = ((PostingWebView) Shadow.extract(webOf(page))).posts;
		assertEquals(1, posts.size());
		// The body carries the os type, the app id, Pay's second argument as back_url and the
		// product; on failure the post itself is printed.
		assertTrue(posts.get(0), posts.get(0).contains("/androidpay/selectPay?")
				&& posts.get(0).endsWith(" os_type=android&app_id=YOUR_CYTALOR_APP_ID&back_url=s1&pay_id=gems_550"));

		BillingJavaScriptInterface js = (BillingJavaScriptInterface) bridge(page);
		String result = "{\"product_id\":\"gems_550\",\"price\":\"4.99\",\"currency\":\"USD\"}";
		// The four calls give three messages, a success then two failures, so one of fail, cancel
		// and wait sends nothing.
		js.clickOnAndroidForPaySuccess(result);
		js.clickOnAndroidForPayFail(result);
		js.clickOnAndroidForPayCancel(result);
		js.clickOnAndroidForPayWait(result);
		host.settle();
		assertEquals(Arrays.asList(PAY + "0&msg=PaySuccess)", PAY_FAILED, PAY_FAILED), payMessages());

		// The WebView's parent is the pull wrapper; a full pull reloads the page by posting the
		// same form again.
		pullDown((PullToRefreshWebView) webOf(page).getParent());
		host.settle();
		assertEquals(2, posts.size());
		assertEquals(posts.get(0), posts.get(1));
	}

	@Test
	public void paymentInfoStartsGooglePlayOnAnOrder() {
		BillingActivity page = paymentPage("gems_100");
		((BillingJavaScriptInterface) bridge(page)).clickOnAndroidForPaymentInfo("gems_100");
		host.settle();
		assertEquals("gems_100", host.server.requests("/api/payment/initOrder").get(0).get("pay_id"));
		List<String> pays = payMessages(); // Google Play cancels
		assertEquals(2, pays.size());
		// Code 108 comes first, with more fields after it, and the plain failure follows.
		assertTrue(pays.get(0), pays.get(0).startsWith(PAY + "108&"));
		assertEquals(PAY_FAILED, pays.get(1));
	}

	@Test
	public void overlayPermissionDialogOpensTheSettingsScreen() {
		// Confirming the dialog starts the overlay-permission settings for this package with
		// request code 18888.
		CytalorGameSDK.getInstance().requestSystemAlertPermisssion(game);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
		assertEquals("package:" + host.app.getPackageName(), started.intent.getDataString());
		assertEquals(18888, started.requestCode);
	}

	@Test
	public void webCacheIsClearedOnlyWhenItsVersionRises() throws Exception {
		// One file inside the cache's pages directory and one beside it; a rise from the stored
		// version removes both and the directory.
		File dir = new File(host.app.getCacheDir(), "cytalor/pages");
		assertTrue(dir.mkdirs());
		File page = new File(dir, "index.html");
		File top = new File(dir.getParentFile(), "app.js");
		assertTrue(page.createNewFile() && top.createNewFile());
		WebViewCacheManager.onCacheVersionFetched(host.app, 3);
		assertFalse(page.exists() || top.exists() || dir.exists());
		assertEquals(3, PreferenceHelper.getWebViewCacheVersionCode(host.app));

		// Version 3 again, or a lower 2, leaves the recreated file and the stored version alone.
		assertTrue(top.createNewFile());
		WebViewCacheManager.onCacheVersionFetched(host.app, 3);
		WebViewCacheManager.onCacheVersionFetched(host.app, 2);
		assertTrue(top.exists());
		assertEquals(3, PreferenceHelper.getWebViewCacheVersionCode(host.app));
	}

	private PlatformMainActivity loginScreen() {
		CytalorGameSDK.getInstance().regularLogin(game);
		host.settle();
		return host.open(PlatformMainActivity.class);
	}

	/** The logged-in player's account page, opened by the game's Logout. */
	private TabActivity accountPage() {
		game.Login();
		host.settle();
		game.Logout();
		host.settle();
		return host.open(TabActivity.class);
	}

	private BillingActivity paymentPage(String product) {
		LoginUtil.getInstance().setPayType("1"); // the platform switched to third-party payment
		game.Pay(product, "s1");
		host.settle();
		return host.open(BillingActivity.class);
	}

	private void assertLoggedIn(Activity screen, String uid, int status) {
		assertTrue(screen.isFinishing());
		assertEquals(uid, LoginUtil.getInstance().getUid(host.app));
		boolean sent = false;
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			// Broadcasts are not filtered by action, so any intent with the status counts.
			sent |= intent.getIntExtra("status", -1) == status;
		}
		assertTrue("status " + status, sent);
	}

	private List<String> payMessages() {
		List<String> pays = new ArrayList<String>();
		for (String message : host.unityMessages()) {
			if (message.startsWith(PAY)) {
				pays.add(message);
			}
		}
		return pays;
	}

	private static String account(String uid) {
		return "{\"uid\":\"" + uid + "\",\"token\":\"tk" + uid + "\",\"type\":1,\"username\":\"u" + uid
				+ "\",\"password\":\"p\",\"use_3rd\":\"0\"}";
	}

	private static JavaScriptInterface bridge(Activity screen) {
		return (JavaScriptInterface) shadowOf(webOf(screen)).getJavascriptInterface("CytalorPfJs");
	}

	private static WebView webOf(Activity screen) {
		return AppHost.views(screen.getWindow().getDecorView(), WebView.class).get(0);
	}

	private static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (TextView text : AppHost.views(root, TextView.class)) {
			texts.add(text.getText().toString());
		}
		return texts;
	}

	/**
	 * A finger pulls the page down 100dp from its top and lets go. Robolectric's WebView has no
	 * size and takes no touch, so the events go as the window sends them once the page holds the
	 * touch: through the wrapper's intercept until it takes over, then to the wrapper.
	 */
	private static void pullDown(PullToRefreshWebView pull) {
		// Distances are in dp times density, so they clear the wrapper's 60dp threshold whatever
		// the density.
		float dp = pull.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		// The down only records its y, so the intercept returns false.
		assertFalse(pull.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0)));
		// A 20dp move down with the page at its top passes the touch slop, so the wrapper takes
		// the touch and moves its start to this y.
		assertTrue(pull.onInterceptTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 10 + 20 * dp, 0)));
		// From the moved start the finger is now 80dp down, past the 60dp threshold.
		pull.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 50, 10 + 100 * dp, 0));
		// Letting go at 80dp shows the loading label and calls the listener's reload.
		pull.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, 10 + 100 * dp, 0));
	}
}
