/*
 * Posts a notification with a custom layout showing one image and two lines of text. The URL
 * constructor downloads the image from picurl on a PoolAsyncTask. Only if decoding succeeds does
 * it cancel the previous notification, pick a random id and post. The resource and bitmap
 * constructors post at once with the default id 0 and an empty URL, taking the layout
 * "cytalor_notification_title" by name from the app's own resources. A tap opens
 * CytalorIconPushActivity with a "url" extra when isAD is set; otherwise it opens a launcher
 * activity found through the package manager.
 */
package com.cytalor.notifipush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.push.iconpush.CytalorIconPushActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Random;

public class CytalorNotificationPushHandler {
	
	private Context context;
	private String picurl;
	private String url;
	/**
	 * Stays 0 for the resource and bitmap constructors; set at random only in startPush. It is
	 * used both as the notification id and as the PendingIntent request code.
	 */
	private int id;
	private Notification notification;
	private String name;
	private boolean isAD;
	private boolean canClean;
	private String title1;
	private String title2;
	private int layoutid;
	private Bitmap bitmap;
	private NotificationManager mNotificationManager;
	private PendingIntent contentIntent;

	/** 使用url方式
	 * @param context
	 * @param name
	 * @param url
	 * @param picurl
	 * @param isAD
	 * @param canClean
	 * @param title1
	 * @param title2
	 * @param layoutid
	 */
	public CytalorNotificationPushHandler(Context context,String name,String url,String picurl,boolean isAD,boolean canClean,String title1,String title2,int layoutid) {
		this.context = context;
		this.name = name;
		this.url = url;
		this.picurl = picurl;
		this.isAD = isAD;
		this.canClean = canClean;
		this.title1 = title1;
		this.title2 = title2;
		this.layoutid = layoutid;
		// Nothing is posted here; posting happens in onPostExecute, and only when a bitmap was
		// decoded.
		new downloadPic().execute();
	}
	
	/** 通过资源文件方式
	 * @param context
	 * @param canClean
	 * @param title1
	 * @param title2
	 * @param id
	 */
	public CytalorNotificationPushHandler(Context context,boolean canClean,String title1,String title2,int id) {
		this.context = context;
		this.canClean = canClean;
		this.title1 = title1;
		this.title2 = title2;
		// isAD keeps its default false, so a tap opens the launcher activity.
		this.layoutid = context.getResources().getIdentifier("cytalor_notification_title", "layout", context.getPackageName());
		// decodeResource yields null when the resource cannot be decoded, and then no notification
		// is posted; this local bitmap is not stored in the field.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
		if (bitmap!=null) {
			setNotification("", bitmap);
		}
	}
	
	/**通过bitmap方式
	 * @param context
	 * @param canClean
	 * @param title1
	 * @param title2
	 * @param bitmap
	 */
	public  CytalorNotificationPushHandler(Context context,boolean canClean,String title1,String title2,Bitmap bitmap) {
		this.context = context;
		this.canClean = canClean;
		this.title1 = title1;
		this.title2 = title2;
		this.layoutid = context.getResources().getIdentifier("cytalor_notification_title", "layout", context.getPackageName());
		this.bitmap = bitmap;
		if (bitmap != null) {
			setNotification("", bitmap);
		}
	}
	
	/**
	 * Cancels only the notification that carries the current id.
	 */
	private void cleanNotification() {
		if (mNotificationManager!=null) {
			mNotificationManager.cancel(id);
		}
	}
	
	/**
	 * Returns null on a malformed URL, on an I/O failure, or when the stream does not decode to an
	 * image.
	 */
	private Bitmap downloadBitmap(){
		Bitmap icon = null;
		try {
			URL url = new URL(picurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			icon = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return icon;
	}

	private void startPush(){

			cleanNotification();//清除旧的广告

		// nextInt(1000) yields 0 to 999, so a later push may reuse the id of an earlier one and
		// replace it.
		id = new Random().nextInt(1000);
		setNotification(url,bitmap);
	}

	public void setNotification(String url,Bitmap bitmap){

		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		try {
			// Uses the app's own launcher icon as the small icon.
			notification = new Notification(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.icon, "", System.currentTimeMillis());
        } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
        }

        // Assigns the flags outright, so the two modes are exclusive: auto-cancel on tap, or
        // no-clear.
        if (canClean) {
			notification.flags = Notification.FLAG_AUTO_CANCEL; // 能手动清除
		}else {
			notification.flags = Notification.FLAG_NO_CLEAR;
		}
	
		RemoteViews view = new RemoteViews(context.getPackageName(), layoutid); 
		// The view ids are resolved by name, like the layout.
		view.setImageViewBitmap(context.getResources().getIdentifier("cytalor_image", "id", context.getPackageName()), bitmap);
		view.setTextViewText(context.getResources().getIdentifier("cytalor_tv_title", "id", context.getPackageName()), title1);
		view.setTextViewText(context.getResources().getIdentifier("cytalor_tv_title1", "id", context.getPackageName()), title2);

		notification.contentView =view;
			
		Intent intent;
		
		if (isAD) {
			intent = new Intent(context, CytalorIconPushActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.putExtra("url", url);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}else {
			intent = new Intent();
			Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null); 
			launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PackageManager pkManager = context.getPackageManager();
			List<ResolveInfo> launcherActivities = pkManager.queryIntentActivities(launcherIntent, PackageManager.GET_ACTIVITIES);

			// Picks the first launcher activity whose package is this app; if none matches, index
			// stays 0 and the first resolved entry is used.
			int index = 0;
			for (int i = 0; i < launcherActivities.size(); i++) {
				if (TextUtils.equals(context.getPackageName(), launcherActivities.get(i).activityInfo.packageName)) {
					index = i;
					break;
				}
			}
			
			intent.setComponent(new ComponentName( launcherActivities.get(index).activityInfo.packageName,
			launcherActivities.get(index).activityInfo.name));
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}
		
		// With FLAG_UPDATE_CURRENT, a pending intent with the same request code has its extras
		// replaced. For example, two posts with id 0 share one intent carrying the newest url.
		contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		// Posting again under an id that is already shown replaces that notification.
		mNotificationManager.notify(id, notification);
	}
	
	class downloadPic extends PoolAsyncTask<Void, Void, Bitmap>{

		@Override
		protected Bitmap doInBackground(Void... params) {
			return downloadBitmap();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// On a failed download nothing is cancelled or posted, so any earlier notification
			// stays.
			if (result != null){
				bitmap = result;
				startPush();
			}
			super.onPostExecute(result);
		}

	}

}
