/*
 * Robolectric tests of the announcement board. setUp starts the game and initialises the platform;
 * each test then asks for notices, opens the board screen and drives it through its views. Answers
 * come either from the server or as hand-made JSON fed straight into InfoBoardTask.onPostExecute.
 * Outcomes are read from the status extra of the package's notice broadcasts, which statuses()
 * collects.
 */
package com.cytalor.platform.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.CytalorInfoBoardActivity;
import com.zenredor.hlfb.AppHost;
import com.zenredor.hlfb.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The notices the game shows: fetched from the platform, shown one by one, put off for a day. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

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
	public void noticesAreShownOneByOneThenClosed() {
		// The server's answer holds two notices: closing the first shows the second in the same
		// WebView, and back then closes the board.
		CytalorInfoBoardActivity board = showNotices();
		WebView web = find(board.getWindow().getDecorView(), WebView.class);
		assertTrue(shown(web).contains("<h1>Notice 1</h1>"));
		closeButton(board).performClick();
		assertTrue(shown(web).contains("<h1>Notice 2</h1>"));
		assertFalse(board.isFinishing());
		board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.settle();
		assertTrue(board.isFinishing());
		// The close sends the only notice broadcast, status 10.
		assertEquals(Arrays.asList(10), statuses());
	}

	@Test
	public void aNoticeKeepsEveryCharacterAndATapThatNoAppTakesOpensNothing() throws Exception {
		// The url and close_url are empty, and the HTML holds '%' and '#', which have meaning in a
		// data URL; shown() decodes the base64 page to compare it exactly.
		new InfoBoardTask(game).onPostExecute(new JSONObject(
				"{status:200,data:{close_url:'',msg:'m',content:[{url:'',html:'<p>50% off, #1</p>'}]}}"));
		CytalorInfoBoardActivity board = host.open(CytalorInfoBoardActivity.class);
		WebView web = find(board.getWindow().getDecorView(), WebView.class);
		assertEquals("<p>50% off, #1</p>", shown(web));
		// With activity checking on, Robolectric throws when started activity has no handler, so a
		// tap that tried to open the empty url would fail the test.
		shadowOf(host.app).checkActivities(true);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50ms apart, taken by the page as a tap.
		web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertNull(shadowOf(host.app).getNextStartedActivity());
		assertFalse(board.isFinishing());
	}

	@Test
	public void notTodayStopsTheNextShowingWithinADay() {
		CytalorInfoBoardActivity board = showNotices();
		// Ticking the "not today" box before closing puts off the notices for the day.
		find(board.getWindow().getDecorView(), CheckBox.class).performClick();
		closeButton(board).performClick();
		game.ShowAnnouncementInfo();
		host.settle();
		// The later call makes no second fetch and opens no board.
		assertEquals(1, host.server.requests("/api/push/getpushData").size());
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void failuresBroadcastStatus11AndOpenNothing() throws Exception {
		host.server.setAvailable(false);
		game.ShowAnnouncementInfo();
		host.settle();
		String full = "{status:200,data:{close_url:'c',msg:'m',content:[{url:'u',html:'h'}]}}";
		new InfoBoardTask(game).onPostExecute(new JSONObject(full).put("status", 500));
		// Each copy drops one required field of data. Together with the failed server call and the
		// 500 status, that makes five failures, each broadcasting 11.
		for (String missing : new String[] {"close_url", "msg", "content"}) {
			JSONObject answer = new JSONObject(full);
			answer.getJSONObject("data").remove(missing);
			new InfoBoardTask(game).onPostExecute(answer);
		}
		host.settle();
		assertNull(shadowOf(host.app).getNextStartedActivity());
		assertEquals(Arrays.asList(11, 11, 11, 11, 11), statuses());
	}

	private CytalorInfoBoardActivity showNotices() {
		game.ShowAnnouncementInfo();
		host.settle();
		return host.open(CytalorInfoBoardActivity.class);
	}

	/** The page the notice's web view was given. */
	private static String shown(WebView web) {
		ShadowWebView.LoadData page = shadowOf(web).getLastLoadData();
		// The board loads the notice HTML base64-encoded; decoding as UTF-8 gives back the exact
		// text.
		assertEquals("base64", page.encoding);
		return new String(Base64.decode(page.data, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	/** The view whose click closes the notice: the close icon's frame. */
	private static View closeButton(CytalorInfoBoardActivity board) {
		// The first lazy-load image view found is the close icon, and its parent frame holds the
		// click listener.
		return (View) find(board.getWindow().getDecorView(), BasicLazyLoadImageView.class).getParent();
	}

	private List<Integer> statuses() {
		List<Integer> statuses = new ArrayList<Integer>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			// Notice broadcasts have the package name plus ".cytalor.action.notice" as their
			// action; -1 marks a missing status.
			if ((host.app.getPackageName() + ".cytalor.action.notice").equals(intent.getAction())) {
				statuses.add(intent.getIntExtra("status", -1));
			}
		}
		return statuses;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		return AppHost.views(view, type).get(0);
	}
}
