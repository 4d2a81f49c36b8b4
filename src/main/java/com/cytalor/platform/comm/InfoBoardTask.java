package com.cytalor.platform.comm;

import android.content.Context;
import android.content.Intent;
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
			if (!result.isNull("close_url") && !result.isNull("content")
					&& !result.isNull("msg") && mContext != null) {
				JSONArray contentArray = result.getJSONArray("content");
				ArrayList<HashMap<String, String>> buttonInfoList = new ArrayList<HashMap<String, String>>();
				if (contentArray != null) {
					for (int i = 0; i < contentArray.length(); i++) {
						HashMap<String, String> buttonInfoMap = new HashMap<String, String>();
						JSONObject contentObject = contentArray
								.getJSONObject(i);
						buttonInfoMap.put("url", contentObject.getString("url"));
						buttonInfoMap.put("html",
								contentObject.getString("html"));
						buttonInfoList.add(buttonInfoMap);
					}

					showInfoBoard(mContext, result.getString("close_url"),
							result.getString("msg"), buttonInfoList);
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

	private void showInfoBoard(Context mContext, String close_url,
			String msgString,
			ArrayList<HashMap<String, String>> buttonInfoList) {
		LogHelp.i("showInfoBoard", String.valueOf(buttonInfoList.size()));
		Intent i = new Intent(mContext, CytalorInfoBoardActivity.class);
		i.putExtra("htmlList", buttonInfoList);
		i.putExtra("closeButtonUrl", close_url);
		i.putExtra("msgString", msgString);
		mContext.startActivity(i);
	}

	@Override
	protected JSONObject doInBackground(Void... params) {

		HashMap<String, String> parms = new HashMap<String, String>();
		String md5 = Tools.getMD5Str(Tools.getDeviceID(mContext)
				+ "|" + Constants.MD5_KEY);
		parms.put("md5", md5);

		parms = Tools.appendParams(parms, mContext);

		long mlast_show_time = PreferenceHelper
				.getLastShowInfoBoardTime(mContext);
		boolean hadTickedForNotShowToday = PreferenceHelper
				.getIsNotShowBoardToday(mContext);
		Log.d("AndroidTest", "begin getboard ----");
		// skip the request for one day after the user chose not to see the board today
		if (hadTickedForNotShowToday == true
				&& (System.currentTimeMillis() - mlast_show_time) < 1000 * 60 * 60 * 24) {
			Log.d("AndroidTest", "return null while begin ");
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
