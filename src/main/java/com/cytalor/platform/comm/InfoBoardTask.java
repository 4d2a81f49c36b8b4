/*
 * Fetches the info-board notice and opens CytalorInfoBoardActivity with it. The background step
 * skips the request if the user ticked not-show-today within the last day; otherwise it posts the
 * signed device hash. On the main thread, a 200 status whose data holds close_url, content and msg
 * is turned into a list of url/html maps and passed as intent extras. Every other outcome
 * broadcasts SHOW_INFO_BOARD_FAILED.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.CytalorInfoBoardActivity;
import com.cytalor.platform.http.HttpTools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoBoardTask extends PoolAsyncTask<Void, Void, JSONObject> {

	private Context mContext;

	public InfoBoardTask(Context context) {
		this.mContext = context;
	}

	private void onGetInfoBoardMsgSuccess(JSONObject result) {
		try {
			// isNull is true for both a missing key and a JSON null. All three keys must be
			// present and non-null, and the context must be set; otherwise the board fails.
			if (!result.isNull("close_url") && !result.isNull("content")
					&& !result.isNull("msg") && mContext != null) {
				JSONArray contentArray = result.getJSONArray("content");
				ArrayList<HashMap<String, String>> htmlList = new ArrayList<HashMap<String, String>>();
				if (contentArray != null) {
					// Each content entry needs both url and html. A missing one throws
					// JSONException, which drops the whole board rather than skipping that entry.
					for (int i = 0; i < contentArray.length(); i++) {
						HashMap<String, String> noticeMap = new HashMap<String, String>();
						JSONObject contentObject = contentArray
								.getJSONObject(i);
						noticeMap.put("url", contentObject.getString("url"));
						noticeMap.put("html",
								contentObject.getString("html"));
						htmlList.add(noticeMap);
					}

					showInfoBoard(mContext, result.getString("close_url"),
							result.getString("msg"), htmlList);
				} else {
					onShowInfoBoardFailed();
				}

			} else {
				onShowInfoBoardFailed();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onShowInfoBoardFailed();
		}

	}

	private void onShowInfoBoardFailed() {
		Tools.sendStatusBroadcast(mContext, Constants.SHOW_INFO_BOARD_FAILED);
	}

	/**
	 * ArrayList and HashMap are both Serializable, so putExtra stores htmlList as a serializable
	 * extra. The close URL and message travel under closeButtonUrl and msgString.
	 */
	private void showInfoBoard(Context context, String closeUrl,
			String msgString,
			ArrayList<HashMap<String, String>> htmlList) {
		LogHelp.i("showInfoBoard", String.valueOf(htmlList.size()));
		Intent intent = new Intent(context, CytalorInfoBoardActivity.class);
		intent.putExtra("htmlList", htmlList);
		intent.putExtra("closeButtonUrl", closeUrl);
		intent.putExtra("msgString", msgString);
		context.startActivity(intent);
	}

	@Override
	protected JSONObject doInBackground(Void... params) {

		HashMap<String, String> parms = new HashMap<String, String>();
		String md5 = Tools.getMD5Str(Tools.getDeviceID(mContext)
				+ "|" + Constants.MD5_KEY);
		parms.put("md5", md5);

		parms = Tools.appendParams(parms, mContext);

		// lastShowTime is in milliseconds, compared against currentTimeMillis. Suppose the box was
		// ticked and the board was last shown 5 hours ago: 18,000,000 is below DAY_IN_MILLIS
		// (86,400,000), so the request is skipped. At 25 hours (90,000,000) the request is sent,
		// and if the box is unticked it is always sent.
		long lastShowTime = PreferenceHelper
				.getLastShowInfoBoardTime(mContext);
		boolean hadTickedForNotShowToday = PreferenceHelper
				.getIsNotShowBoardToday(mContext);
		Log.d("AndroidTest", "begin getboard ----");
		// skip the request for one day after the user chose not to see the board today
		if (hadTickedForNotShowToday == true
				&& (System.currentTimeMillis() - lastShowTime) < DateUtils.DAY_IN_MILLIS) {
			Log.d("AndroidTest", "return null while begin ");
			// Returning null makes onPostExecute broadcast SHOW_INFO_BOARD_FAILED, so a suppressed
			// board reports the same as a failed fetch.
			return null;
		} else {
			Log.d("AndroidTest", "realy get data ---- ");
			return HttpTools.httpPost(mContext, UrlManager.getInfoBoardMsg(),
					parms);
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		Log.d("AndroidTest", "getback the result data ----- " + String.valueOf(result));
		if (result == null) {
			onShowInfoBoardFailed();
		} else {
			try {
				// A missing status or data key lands in the catch, as do runtime exceptions from
				// starting the activity. Each of these broadcasts failure, just like a non-200
				// status.
				int status = result.getInt("status");
				if (status == 200) {
					onGetInfoBoardMsgSuccess(result.getJSONObject("data"));
				} else {
					onShowInfoBoardFailed();
				}
			} catch (Exception e) {
				onShowInfoBoardFailed();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
