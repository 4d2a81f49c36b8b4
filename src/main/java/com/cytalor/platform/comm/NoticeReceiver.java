/*
 * Listens for this app's package-scoped notice broadcasts and passes each one's integer "status"
 * extra to a NoticeListener. The constructor registers the receiver straight away, so onDestory
 * must be called to unregister it.
 */
package com.cytalor.platform.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.cytalor.platform.listener.NoticeListener;

public class NoticeReceiver extends BroadcastReceiver {

	private NoticeListener noticeListener;
	private Context context;

	public NoticeReceiver(Context context, NoticeListener listener) {
		this.context = context;
		this.noticeListener = listener;
		registerReceiver();
	}

	private void registerReceiver() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(context.getPackageName() + ".cytalor.action.notice");
		// On Android 13 and later the receiver is registered as not exported, so only broadcasts
		// from this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, iFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, iFilter);
		}
	}

	public void onDestory() {
		try {
			context.unregisterReceiver(this);
		} catch (Exception e) {
		}
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		// A broadcast without the status extra reaches the listener as -1.
		int type = intent.getIntExtra("status", -1);
		noticeListener.noticeResult(type);
	}
}
