/*
 * Writes info-level Logcat messages under one fixed tag, and only while the SDK singleton reports
 * debug mode enabled. The two-argument form logs a "key = value" pair.
 */
package com.cytalor.platform.comm;

import android.util.Log;

import com.cytalor.platform.CytalorGameSDK;

/**
 * 输出日志
 * 
 * 
 */
public class LogHelp {
	public static void i(String message) {
		if (CytalorGameSDK.getInstance().isEnableDebug()) {
			Log.i("cytalorGameSDK", "--------------" + message);
		}
	}

	public static void i(String key, String value) {
		if (CytalorGameSDK.getInstance().isEnableDebug()) {
			Log.i("cytalorGameSDK", "--------------" + key + " = " + value);
		}
	}
}
