package com.zenredor.hlfb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.billing.CheckBillingHandler;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.manager.MyWindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.PlatformServer;
import standin.PlayBillingStandIn;

/**
 * The device's and the game's side of the app under Robolectric: starts the stand-ins, points the
 * SDK at the platform stand-in, plays the system's part (starting the services the app asks for,
 * running background work and loopers to the end) and reads what the app sends to Unity.
 */
public class AppHost {

	public static final String ANDROID_ID = "a1b2c3d4e5f60718";

	/** The system's part in finishAffinity: the app's screens share one task and finish together. */
	@Implements(Activity.class)
	public static class OneTask extends ShadowActivity {
		@Implementation
		protected void finishAffinity() {
			super.finishAffinity();
			for (Activity activity : task) {
				activity.finish();
			}
		}
	}

	private static final List<Activity> task = new ArrayList<Activity>();

	public final Application app = RuntimeEnvironment.getApplication();
	public final PlatformServer server = PlatformServer.start();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	/** The stand-ins, with Google Play answering as the given binder does. */
	public AppHost(PlayBillingStandIn play) {
		// the SDK's singletons outlive a test in Robolectric's sandbox
		task.clear();
		CytalorGameSDK.getInstance().onDestory(app);
		MyWindowManager.getInstance(app).release();
		LoginUtil.getInstance().onDestory();
		CheckBillingHandler.getInstance(app).onDestory();

		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), play);
		CytalorGameSDK.getInstance().setEnableDebug(true);
		CytalorGameSDK.getInstance().setDebugHost(server.getHost());
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	public AppHost() {
		this(new PlayBillingStandIn());
	}

	/** The game starts: MainActivity created, resumed and settled. */
	public MainActivity startGame() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		task.add(activity);
		settle();
		return activity;
	}

	/** Opens the next screen the app asked for, as the system would. */
	public <T extends Activity> T open(Class<T> screen) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + screen.getName() + " to be started, got " + intent);
		}
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		task.add(activity);
		settle();
		return activity;
	}

	/**
	 * Runs the app until nothing is left to do now: services it started, its background tasks
	 * and every looper. Delayed work stays delayed.
	 */
	public void settle() {
		long end = System.currentTimeMillis() + 20000;
		for (int quiet = 0; quiet < 3;) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not settle");
			}
			boolean busy = runServices() | poolBusy();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				busy |= !shadowOf(looper).isIdle();
				shadowOf(looper).idle();
			}
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Each message the app sent to Unity, as object.method(message). */
	public List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** The views of the type in the tree under root, in order. */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The service the app started and this host runs, or null. */
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls.getName());
		return controller == null ? null : cls.cast(controller.get());
	}

	public void stop() {
		settle();
		server.stop();
	}

	private boolean runServices() {
		boolean ran = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			if (intent.getComponent() == null) {
				continue;
			}
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue; // another app's service, such as Google Play's, bound by action
			}
			ran = true;
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				try {
					controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		return ran;
	}

	private static boolean poolBusy() {
		try {
			Field field = PoolAsyncTask.class.getDeclaredField("POOL");
			field.setAccessible(true);
			ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
			return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
