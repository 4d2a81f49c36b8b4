package com.cytalor.platform.billing;

import android.app.Activity;

import com.cytalor.platform.CytalorGameSDK;

/**
 * Ends the SDK's session and finishes the app's task from whichever of its activities is given.
 */
public class ExitHandler {

	private static ExitHandler instance;

	private ExitHandler() {
	}

	public static ExitHandler getInstance() {
		if (instance == null) {
			instance = new ExitHandler();
		}
		return instance;
	}

	public void onDestory(Activity activity) {
		CytalorGameSDK.getInstance().onDestory(activity);
		CheckBillingHandler.getInstance(activity).onDestory();
		activity.finishAffinity();
	}
}
