/*
 * Stand-in for the Unity engine's UnityPlayer: UnitySendMessage logs each message the app sends
 * to the game under the tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
