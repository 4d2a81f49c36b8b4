/*
 * Starts PushService ten seconds after boot completes. onReceive stores the context and a
 * PendingResult from goAsync in fields, then sends message 1, whose handler schedules
 * startServiceTask; the task starts the service and finishes the pending broadcast.
 */
package com.cytalor.push.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver
{
	private Context context;
	private PendingResult pendingResult;
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only message 1 schedules the start; other messages are ignored.
			if (msg.what == 1)
			{
				mHandler.postDelayed(startServiceTask, 10 * 1000);
			}

			super.handleMessage(msg);
		}
	};

	Runnable startServiceTask = new Runnable()
	{

		@Override
		public void run()
		{
			Log.i("BootReceiver", "start service");
			Intent serviceIntent = new Intent("android.intent.action.RUN");
			serviceIntent.setClass(context, PushService.class);
			context.startService(serviceIntent);
			// Releases the broadcast held by goAsync; each goAsync needs exactly one finish.
			pendingResult.finish();
		}
	};

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			this.context = context;
			// keeps the broadcast, and so the process, alive until the service is started
			pendingResult = goAsync();
			mHandler.sendEmptyMessage(1);
		}

	}

}
