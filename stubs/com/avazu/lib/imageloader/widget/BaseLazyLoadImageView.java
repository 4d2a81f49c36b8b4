/*
 * Stand-in for the avazu library's lazy-loading ImageView, which is not served by any registry.
 * requestDisplayURL fetches the image in the background into a file cache (a cached URL is not
 * fetched again), then hands the Drawable to the callback on the main thread; the view shows it
 * itself when there is no callback or the callback returns false.
 */
package com.avazu.lib.imageloader.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.avazu.lib.async.PoolAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class BaseLazyLoadImageView extends ImageView {

	public interface ImageLoadCompleteCallback {
		boolean loadComplete(BaseLazyLoadImageView view, Drawable drawable);
	}

	private ImageLoadCompleteCallback callback;

	public BaseLazyLoadImageView(Context context) {
		super(context);
	}

	/** The file that holds, or will hold, the image of this URL. */
	public static File getCacheFile(Context context, String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			File dir = new File(context.getCacheDir(), "lazy_images");
			return new File(dir, String.format("%032x", new BigInteger(1, digest)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void setImageLoadCompleteCallback(ImageLoadCompleteCallback callback) {
		this.callback = callback;
	}

	public void requestDisplayURL(final String url) {
		final File file = getCacheFile(getContext(), url);
		new PoolAsyncTask<Void, Void, Drawable>() {
			@Override
			protected Drawable doInBackground(Void... params) {
				if (!file.exists() && !download(url, file)) {
					return null;
				}
				return Drawable.createFromPath(file.getPath());
			}

			@Override
			protected void onPostExecute(Drawable drawable) {
				if (drawable != null && (callback == null
						|| !callback.loadComplete(BaseLazyLoadImageView.this, drawable))) {
					setImageDrawable(drawable);
				}
			}
		}.execute();
	}

	private static boolean download(String url, File file) {
		File part = new File(file.getPath() + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return part.renameTo(file);
		} catch (Exception e) {
			part.delete();
			return false;
		}
	}
}
