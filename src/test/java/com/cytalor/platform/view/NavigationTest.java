/*
 * Drives the floating navigation button that MyWindowManager holds once the game has logged in and
 * called ShowToolBar. Each test then taps, drags, hides or rebuilds it and checks the screens,
 * dialogs, Unity messages and stored preferences that follow. The button is read fresh from
 * MyWindowManager on each use, because logout, release and rebuilds replace it. The bar is found
 * by scanning the shadow window manager's views. AppHost.settle follows each action so services,
 * background tasks and loopers finish before the assertions.
 */
package com.cytalor.platform.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.TabActivity;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.service.NavService;
import com.zenredor.hlfb.AppHost;
import com.zenredor.hlfb.MainActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating navigation button the game shows after login, its bar and its items. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/**
	 * A new host per test, stopped in tearDown, so each test gets its own platform server and
	 * freshly reset SDK singletons.
	 */
	private AppHost host;
	private MainActivity game;

	@Before
	public void setUp() {
		host = new AppHost();
		game = host.startGame();
		game.InitPlatform();
		game.Login();
		// Settling here lets the login requests and the services they start finish before
		// ShowToolBar, so it runs with a logged-in user.
		host.settle();
		game.ShowToolBar(); // after the first login, with no button built yet
		host.settle();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void buttonOpensTheBarWhoseItemsOpenPagesDialogsAndLogout() {
		NavButtonView button = button();
		assertNotNull(button.getParent());
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		host.settle();
		// The bar's items sit in the child found by view id 10086. The test expects five of them,
		// and index 1 is a NavigationItemView.
		ViewGroup row = bar().findViewById(10086);
		assertEquals(5, row.getChildCount());
		assertTrue(row.getChildAt(1) instanceof NavigationItemView);

		row.getChildAt(1).performClick();
		assertPageOpened("/info");

		// Item 4 opens a confirmation dialog first, and only its positive button opens the support
		// page.
		row.getChildAt(4).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertPageOpened("/support");

		// Item 3 logs out after its dialog is confirmed: Unity gets code 7 with ExitAccount, the
		// login state is cleared and MyWindowManager drops the button.
		row.getChildAt(3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(host.unityMessages().contains("CytalorPlatformUser.UserExternalCall(code=7&msg=ExitAccount)"));
		assertFalse(LoginUtil.getInstance().isLogin());
		assertNull(MyWindowManager.getInstance(host.app).getNavBtnView());

		CytalorGameSDK.getInstance().guestLogin(game); // ShowToolBar came before this login
		host.settle();
		// button() is called again because the old button was dropped at logout and a new one is
		// built for this login.
		assertNotNull(button().getParent());
	}

	@Test
	public void dragSnapsToTheNearerEdgeAndHideRemovesTheButton() {
		NavButtonView button = button();
		// With screen width w, dragging to w - 30 ends 30 px from the right edge, so x snaps to w.
		// Dragging to 30 ends nearer the left edge, so x snaps to 0. Both the stored preference
		// and the window's layout x must follow.
		int width = host.app.getResources().getDisplayMetrics().widthPixels;
		drag(button, width - 30);
		assertEquals(width, PreferenceHelper.getNavX(host.app));
		assertEquals(width, ((WindowManager.LayoutParams) button.getLayoutParams()).x);
		drag(button, 30);
		assertEquals(0, PreferenceHelper.getNavX(host.app));
		assertEquals(0, ((WindowManager.LayoutParams) button.getLayoutParams()).x);

		// After HideToolBar the button is detached from its window but still held here, which is
		// why its parent can be checked.
		game.HideToolBar();
		host.settle();
		assertNull(button.getParent());
	}

	@Test
	public void navServiceFallsBackToTheCachedNavigation() {
		// With the server down, NavService can only use the navigation JSON stored by the fetch
		// during setUp. Releasing first shows that the button is rebuilt from that cache.
		host.server.setAvailable(false);
		MyWindowManager.getInstance(host.app).release();
		NavService.refereshNavgationBar(host.app);
		host.settle();
		assertNotNull(button().getParent());

		MyWindowManager.getInstance(host.app).release();
		// With an empty stored navigation and no server, no button is built. showTbButton with
		// null builds none either.
		PreferenceHelper.setNavJson(host.app, "");
		NavService.refereshNavgationBar(host.app);
		host.settle();
		assertNull(MyWindowManager.getInstance(host.app).getNavBtnView());
		MyWindowManager.getInstance(host.app).showTbButton(host.app, null); // nothing to show
		assertNull(MyWindowManager.getInstance(host.app).getNavBtnView());
	}

	@Test
	public void aBarWithNoBackgroundShowsAndAnItemOfAnUnknownTypeOnlyBringsTheButtonBack() throws Exception {
		// Starts from the stored navigation, removes its background and gives item 1 the type "9",
		// then makes NavService rebuild from this edited copy.
		JSONObject navigation = new JSONObject(PreferenceHelper.getNavJson(host.app));
		navigation.remove("navigation_bg");
		navigation.getJSONArray("navigation").getJSONObject(1).put("type", "9");
		PreferenceHelper.setNavJson(host.app, navigation.toString());
		host.server.setAvailable(false); // NavService takes the stored navigation
		MyWindowManager.getInstance(host.app).release();
		NavService.refereshNavgationBar(host.app);
		host.settle();

		button().performClick();
		host.settle();
		((ViewGroup) bar().findViewById(10086)).getChildAt(1).performClick();
		// Tapping the item of unknown type starts no activity, and the button stays attached.
		host.settle();
		assertNull(shadowOf(host.app).getNextStartedActivity());
		assertNotNull(button().getParent());

		// A NavigationView built from an attribute set, not from navigation JSON, has an empty
		// item row.
		View inflated = new NavigationView(host.app, Robolectric.buildAttributeSet().build());
		assertEquals(0, ((ViewGroup) inflated.findViewById(10086)).getChildCount());
	}

	@Test
	public void tapWithAnImageMissingAsksNavServiceAgain() {
		// Empties the lazy_images cache, so a tap cannot show the bar. It starts NavService again
		// instead, and no NavigationView is added.
		for (File file : new File(host.app.getCacheDir(), "lazy_images").listFiles()) {
			file.delete();
		}
		button().performClick();
		Intent intent = shadowOf(host.app).peekNextStartedService();
		assertEquals(NavService.class.getName(), intent.getComponent().getClassName());
		assertNull(bar());
	}

	private NavButtonView button() {
		return MyWindowManager.getInstance(host.app).getNavBtnView();
	}

	/**
	 * Returns the first NavigationView among the views added to the window manager, or null while
	 * the bar is not shown.
	 */
	private NavigationView bar() {
		ShadowWindowManagerImpl windows = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windows.getViews()) {
			if (view instanceof NavigationView) {
				return (NavigationView) view;
			}
		}
		return null;
	}

	/**
	 * Pops the next started activity, so each call checks one page. It expects TabActivity with
	 * the platform host plus path as its url extra and FLAG_ACTIVITY_NEW_TASK set.
	 */
	private void assertPageOpened(String path) {
		host.settle();
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://" + host.server.getHost() + path, intent.getStringExtra("url"));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** A finger drag on the button's image, which holds its touch listener, to x. */
	private void drag(NavButtonView button, float x) {
		// The events go down at (160, 200), move to x at y 240 after 50 ms and lift there after
		// 100 ms. Settling afterwards lets the snap and the preference write finish.
		long t = SystemClock.uptimeMillis();
		View image = button.getChildAt(0);
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 240, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 240, 0));
		host.settle();
	}
}
