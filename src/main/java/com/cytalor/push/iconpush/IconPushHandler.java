/*
 * Turns an icon push into a home-screen shortcut. The constructor stores the title, landing page
 * and image URL, then starts a background task that downloads the image. On the main thread, that
 * task broadcasts the launcher's install-shortcut intent, whose shortcut starts
 * CytalorIconPushActivity with the landing page as its url extra.
 */
package com.cytalor.push.iconpush;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.avazu.lib.async.PoolAsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图标推送：下载图片后在桌面添加一个快捷方式，点击打开推送的落地页
 */
public class IconPushHandler {

	private Context context;
	private String title;
	private String landingpage;
	private String creative;

	public IconPushHandler(Context context, String title, String landingpage, String creative) {
		this.context = context;
		this.title = title;
		this.landingpage = landingpage;
		this.creative = creative;
		new downloadPic().execute();
	}

	/**
	 * Runs on the background thread; any failure gives null, and a null result adds no shortcut.
	 */
	private Bitmap downloadBitmap() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(creative).openConnection();
			InputStream is = conn.getInputStream();
			Bitmap icon = BitmapFactory.decodeStream(is);
			is.close();
			return icon;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void addShortcut(Bitmap icon) {
		Intent target = new Intent(context, CytalorIconPushActivity.class);
		target.setAction(Intent.ACTION_MAIN);
		target.putExtra("url", landingpage);

		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
		// Asks the launcher not to add a second shortcut of the same name.
		shortcut.putExtra("duplicate", false);
		context.sendBroadcast(shortcut);
	}

	class downloadPic extends PoolAsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			return downloadBitmap();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				addShortcut(result);
			}
		}
	}
}
