/*
 * Clears WebView and app-side cached web content when a newer cache version number arrives, then
 * records that number in preferences. onCacheVersionFetched compares the incoming code against the
 * stored one, calls clearCache, and then persists the new code, so each version number triggers at
 * most one wipe.
 */
package com.cytalor.platform.cache;

import android.content.Context;
import android.webkit.WebView;

import com.cytalor.platform.comm.PreferenceHelper;

import java.io.File;

public class WebViewCacheManager {

	private WebViewCacheManager() {
	}

	/**
	 * The comparison is strictly greater: with 3 stored, an incoming 4 returns true, while 3 or 2
	 * returns false.
	 */
	public static boolean checkVersionUpdate(Context context, int currentVersion) {
		if (currentVersion > PreferenceHelper
				.getWebViewCacheVersionCode(context)) {
			return true;
		} else {
			return false;
		}
	}

	public static void clearCache(Context context) {
		
		WebView webView = new WebView(context);
		webView.clearCache(true);
		webView.clearHistory();
		// The cytalor subfolder under the app's cache directory is emptied separately from the
		// WebView's own cache.
		String cachePath = context.getCacheDir().getAbsolutePath() + "/cytalor/";
		deleteFiles(new File(cachePath));

	}

	/**
	 * Files are deleted directly, and directories are emptied depth-first so each child directory
	 * is empty before its own delete call. The root folder itself is left in place.
	 */
	private static void deleteFiles(File rootFile) {
		if (rootFile != null && rootFile.exists()) {
			if (!rootFile.isDirectory()) {
				rootFile.delete();
				return;
			}

			for (File fileItem : rootFile.listFiles()) {
				if (fileItem.isDirectory()) {
					deleteFiles(fileItem);
				}
				fileItem.delete();
			}
		}
	}

	public static void onCacheVersionFetched(Context context,
			int cacheVersionCode) {
		if (checkVersionUpdate(context, cacheVersionCode)) {
			clearCache(context);
			updateCacheVersion(context, cacheVersionCode);
		}
	}

	public static void updateCacheVersion(Context context, int currentVersion) {
		PreferenceHelper.setWebViewCacheVersionCode(context, currentVersion);
	}
}
