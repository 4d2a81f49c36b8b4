/*
 * Generic task that hands its work to an OnTaskListener: onBackground produces the JSON result,
 * and onResult receives that result afterwards. setOnTaskListener can swap the listener before the
 * task runs.
 */
package com.cytalor.platform.http;

import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;

import org.json.JSONObject;

public class HttpTask extends PoolAsyncTask<Void, Void, JSONObject> {

	private OnTaskListener onTaskListener;


	public HttpTask(Context context, OnTaskListener onTaskListener) {
		super();
		this.onTaskListener = onTaskListener;
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		// Requires a non-null listener; onPostExecute depends on the same listener.
		return onTaskListener.onBackground();
	}

	
	public OnTaskListener getOnTaskListener() {
		return onTaskListener;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		onTaskListener.onResult(result);
		super.onPostExecute(result);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	public void setOnTaskListener(OnTaskListener onTaskListener) {
		this.onTaskListener = onTaskListener;
	}

	public interface OnTaskListener {

		public JSONObject onBackground();
		public void onResult(JSONObject result);
	}

}
