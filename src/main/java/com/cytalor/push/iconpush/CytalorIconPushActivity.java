/*
 * Landing screen of a pushed shortcut. It opens the "url" extra in a viewing app as a new task and
 * then finishes at once; with no url it only finishes.
 */
package com.cytalor.push.iconpush;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * 推送落地页：用浏览器打开"url"后关闭
 */
public class CytalorIconPushActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		if (!TextUtils.isEmpty(url)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		finish();
	}
}
