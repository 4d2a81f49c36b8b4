/*
 * Stand-in for the Unity engine's UnityPlayerActivity, the activity that hosts the game: a plain
 * Activity here.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
