/*
 * Robolectric tests of the platform's login flows. Each test starts the game through a new AppHost
 * and stops it afterwards. Requests go to host.server, which records them for counting, and
 * host.settle() lets queued work finish before the checks. Results reach the game as Unity
 * messages, which lastUserMessage reads and assertLoggedIn counts.
 */
package com.cytalor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LanguageUtil.STRING_ID;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.js.JavaScriptInterface;
import com.cytalor.platform.service.NavService;
import com.cytalor.push.comm.PushService;
import com.zenredor.hlfb.AppHost;
import com.zenredor.hlfb.MainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Platform login, guest and regular login, logout and the texts fetched after login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Prefix of every user message to the game; as the checks below use them, code 2 is success, 5
	 * a failed login and 7 an account exit.
	 */
	private static final String USER = "CytalorPlatformUser.UserExternalCall(";
	private static final String FAILED = USER + "code=5&msg=LoginFailed)";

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
	public void firstLoginLogsInAutomaticallyAndTellsUnity() {
		// With no stored account, the first Login goes through autologin once and stores a
		// non-empty uid and token.
		game.Login();
		host.settle();
		assertEquals(1, host.server.requests("/api/user/autologin").size());
		String uid = PreferenceHelper.getUid(host.app);
		String token = PreferenceHelper.getToken(host.app);
		assertFalse(uid.isEmpty() || token.isEmpty());
		assertEquals(uid, LoginUtil.getInstance().getUid(host.app));
		// The success message joins uid and token with '&' in its info field.
		assertEquals(USER + "code=2&msg=LoginSuccess&info=" + uid + "&" + token + ")", lastUserMessage());
		assertNotNull(host.service(NavService.class));
		assertNotNull(host.service(PushService.class));
	}

	@Test
	public void guestAndRegularLogin() {
		CytalorGameSDK sdk = CytalorGameSDK.getInstance();
		// With no account stored yet, regular login opens the login screen.
		sdk.regularLogin(game);
		assertStarted(PlatformMainActivity.class);

		sdk.guestLogin(game);
		host.settle();
		assertEquals(1, host.server.requests("/api/login").size());
		// Login type 2 is what a guest login leaves stored.
		assertEquals(2, PreferenceHelper.getLoginType(host.app));
		assertLoggedIn(1);

		// The guest login has stored an account, so regular login now calls newLogin and sends the
		// second success message.
		sdk.regularLogin(game);
		host.settle();
		assertEquals(1, host.server.requests("/api/user/newLogin").size());
		assertLoggedIn(2);
	}

	@Test
	public void logoutOpensTheAccountPageWhoseExitClearsTheAccount() {
		game.Login();
		host.settle();
		game.Logout();
		host.settle();
		TabActivity page = host.open(TabActivity.class);
		// The account page is given the logout page built on the server's host.
		assertEquals("http://" + host.server.getHost() + "/info/newLogout", page.getIntent().getStringExtra("url"));

		((JavaScriptInterface) shadowOf(page.getWebView()).getJavascriptInterface("CytalorPfJs"))
				.clickOnAndroidForExitAccount();
		host.settle();
		assertEquals("", PreferenceHelper.getUid(host.app));
		assertEquals("", PreferenceHelper.getToken(host.app));
		assertEquals(USER + "code=7&msg=ExitAccount)", lastUserMessage());
		assertTrue(page.isFinishing());
	}

	@Test
	public void loginStoresThePlatformsTexts() {
		game.Login();
		host.settle();
		// The language the app sent to the navigation endpoint; the server's texts end with it in
		// brackets, which proves the stored texts are the fetched ones.
		String language = host.server.requests("/api/navigation/language").get(0).get("language");
		assertEquals("Login failed [" + language + "]", LanguageUtil.getString(host.app, STRING_ID.tb_login_fail));
		assertEquals("Please wait... [" + language + "]",
				LanguageUtil.getString(host.app, STRING_ID.tb_dialog_message));
	}

	@Test
	public void laterLoginsUseTheStoredAccountAndARefusalOpensTheLoginScreen() {
		game.Login();
		host.settle();
		// The second Login finds the account stored by the first, so it uses newLogin rather than
		// autologin.
		game.Login();
		host.settle();
		assertEquals(1, host.server.requests("/api/user/autologin").size());
		assertEquals(1, host.server.requests("/api/user/newLogin").size());
		assertLoggedIn(2);

		// With a wrong stored password the server refuses, code 5 is reported and the login screen
		// opens.
		LoginUtil.getInstance().setPassWord(host.app, "wrong");
		game.Login();
		host.settle();
		assertEquals("wrong", host.server.requests("/api/user/newLogin").get(1).get("password"));
		assertStarted(PlatformMainActivity.class);
		assertEquals(FAILED, lastUserMessage());
	}

	@Test
	public void loginsFailingAtTheServer() {
		// An unavailable server fails every request.
		host.server.setAvailable(false);
		game.Login();
		host.settle();
		// the failed auto login is not reported: regular login opens the login screen
		assertStarted(PlatformMainActivity.class);
		assertNull(lastUserMessage());

		CytalorGameSDK.getInstance().guestLogin(game);
		host.settle();
		assertEquals(FAILED, lastUserMessage());
	}

	/** The count-th LoginSuccess was just sent, with the uid and token now stored. */
	private void assertLoggedIn(int count) {
		String success = USER + "code=2&msg=LoginSuccess&info=" + PreferenceHelper.getUid(host.app) + "&"
				+ PreferenceHelper.getToken(host.app) + ")";
		assertEquals(success, lastUserMessage());
		// Counts every success message so far, so an extra or missing success fails.
		int n = 0;
		for (String message : host.unityMessages()) {
			n += message.startsWith(USER + "code=2&") ? 1 : 0;
		}
		assertEquals(count, n);
	}

	private void assertStarted(Class<?> screen) {
		// getNextStartedActivity removes the intent it returns, so each check uses up one started
		// screen.
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	private String lastUserMessage() {
		List<String> messages = host.unityMessages();
		// Scans from the newest message back; with no user message the result is null.
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).startsWith(USER)) {
				return messages.get(i);
			}
		}
		return null;
	}
}
