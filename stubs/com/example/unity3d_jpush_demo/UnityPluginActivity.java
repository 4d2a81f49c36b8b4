/*
 * Stand-in for the JPush Unity plugin's activity, which extends the Unity player activity.
 */
package com.example.unity3d_jpush_demo;

import com.unity3d.player.UnityPlayerActivity;

public class UnityPluginActivity extends UnityPlayerActivity {
}
