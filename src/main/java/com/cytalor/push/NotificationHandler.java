/*
 * Fetches push instructions from a remote endpoint on a background task and turns each returned
 * item into a notification through one of two handlers. fetchData builds a query URL from values
 * supplied by NotificationUtils, and getPushData posts it with a small form body and parses the
 * reply. Back on the main thread, the status is checked and any positive push_interval goes to the
 * registered PushChangeNotify. When push_trigger is set and data is present, all current
 * notifications are cleared before dispatchPushData builds new ones. The constructor captures the
 * context, user agent, Android ID, layout id and notification manager that later calls share.
 */
package com.cytalor.push;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.notifipush.CytalorNotificationPushHandler;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.push.comm.NotificationUtils;
import com.cytalor.push.iconpush.IconPushHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知消息显示处理类
 * 
 */
 @SuppressLint("NewApi")
public class NotificationHandler
{
	private Context context;
	private String userAgent;
	/**
	 * Read once in the constructor and sent unencoded as the form field device_id; the URL instead
	 * carries NotificationUtils' encoded copy.
	 */
	private String androidid;
	
	/**
	 * Layout resource id handed only to type 2 handlers.
	 */
	private int layoutid;
	private NotificationManager mNotificationManager;

	public NotificationHandler(Context c, String ua,int layoutid)
	{
		context = c;
		userAgent = ua;
		androidid = Settings.Secure.getString(c.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		this.layoutid=layoutid;
		mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	 
	

	 /**
	  * 解析数据
	  * @param datas
	  */
	private void dispatchPushData(JSONArray datas){
		// A null array does nothing; each entry is handled on its own, and an exception in one
		// entry is swallowed so the loop moves on to the next.
		if(datas!=null){
			for(int i=0;i<datas.length();i++){
				try{
					JSONObject data=datas.getJSONObject(i);
				
				if(TextUtils.isEmpty(data.toString()))
				{
					continue;
				}
				
				

				// getString and getInt throw when a key is missing, so an entry lacking any of
				// these keys, trackingpiexl included even though its value is not kept, is skipped
				// by the catch.
				String landingpage = data.getString("landingpage");
				String creative = data.getString("creative");
				data.getString("trackingpiexl");
				String title = data.getString("title");

				int type = data.getInt("type");
				// Type 1 goes to the icon handler and type 2 to the notification handler with its
				// extra fields; any other type is ignored. The handlers are created only for their
				// effect and no reference is kept.
				if(type==1){
					new IconPushHandler(context, title, landingpage, creative);
				}else if(type==2){
					boolean isAd = data.getBoolean("is_ad");
					boolean can_clean = data.getBoolean("can_clean");
					String title1 = data.getString("title1");
					String title2 = data.getString("title2");
					
					new CytalorNotificationPushHandler(context, title, landingpage, creative,isAd,can_clean,title1,title2,layoutid);
				}
				
				
				}catch(Exception ex){
				}
			}
		}
		
	}

	/**
	 * For example, language "en" and country "us" give "en-US"; unlike
	 * NotificationUtils.getLanguage, the result is not URL-encoded.
	 */
	private String getLanguageEnv()
	{
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		return language + "-" + country.toUpperCase();
	}

	/**
	 * doInBackground runs the blocking request on a worker thread, and onPostExecute reads the
	 * reply on the main thread.
	 */
	public void fetchData()
	{
		Log.i("remote", "push fetch data");
		new PoolAsyncTask<Void, Void, JSONObject>()
		{
			// The query values arrive already URL-encoded from NotificationUtils, msisdn is always
			// empty and the SDK version is fixed; a null return from getPushData reaches
			// onPostExecute as a null result.
			@Override
			protected JSONObject doInBackground(Void... params)
			{
				// 去后台拉取信息
				String host = PreferenceHelper.isEnableDebug(context) ? PreferenceHelper.getDebugHost(context) : "mobile.pushsdk.example";
				
				// HTTPS to the built-in push host; plain HTTP only to a debug host the developer set
				String requestUrl = (PreferenceHelper.isEnableDebug(context) ? "http://" : "https://") + host + "/api/push/index" 
						+"?uid=" + NotificationUtils.getInstance().getUid(context) + 
						"&token=" + NotificationUtils.getInstance().getToken(context) + 
						"&app_id=" + Tools.getAppId(context) + 
						"&type=" + NotificationUtils.getInstance().getLoginType(context) + 
						"&device_id=" + NotificationUtils.getInstance().getDeviceID(context) + 
						"&imei=" + NotificationUtils.getInstance().getIMEI(context) + 
						"&msisdn=" + "" + 
						"&language=" + NotificationUtils.getInstance().getLanguage() + 
						"&os_version=" + NotificationUtils.getInstance().getOsVersion() + 
						"&sdkVersion=" + "3.0.3";
				
				return getPushData(requestUrl);
			}

			@Override
			protected void onPostExecute(JSONObject result)
			{
				try
				{
					// A null result, from a network or parse failure or a non-200 HTTP reply, ends
					// silently.
					if (null != result)
					{
						// This status is a field in the JSON body, separate from the HTTP status.
						// If status, push_interval or push_trigger is missing, the JSONException
						// skips everything that follows, including the interval update.
						int status = result.getInt("status");
						if (status == 200)
						{
							int push_interval = result.getInt("push_interval");
							boolean push_trigger = result.getBoolean("push_trigger");
							// The notifier may be unset, and zero or negative intervals are
							// ignored; PushService uses the value as its alarm repeat interval in
							// milliseconds.
							if(null!=notifier&&push_interval>0){
								notifier.onNewInterval(push_interval);
							}
							if (push_trigger)
							{
								if (result.has("data"))
								{
									// Notifications are cleared only when a data key exists, so
									// even an empty array clears them.
									mNotificationManager.cancelAll();
									JSONArray datas=result.getJSONArray("data");	
									dispatchPushData(datas);
								}
							}
						}
					}

				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

		}.execute();

	}

	/**
	 * Posts to the URL with the query string plus a form body of language, device_id and app_id.
	 * It returns the parsed JSON only for HTTP 200; any other status or any caught exception
	 * returns null. The call blocks, so it must not run on the main thread.
	 */
	public JSONObject getPushData(String url)
	{
		JSONObject result = null;
		HttpPost request = new HttpPost(url);
		request.setHeader("User-Agent", userAgent);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("language", getLanguageEnv()));
		params.add(new BasicNameValuePair("device_id", androidid));
		params.add(new BasicNameValuePair("app_id", Tools.getAppId(context)));
		HttpClient client = new DefaultHttpClient();
		try
		{
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				String content = EntityUtils.toString(response.getEntity());
				Log.i("push", "result: " + content);
				result = new JSONObject(content);
			}

		} catch (UnsupportedEncodingException e)
		{

			e.printStackTrace();
		} catch (ClientProtocolException e)
		{

			e.printStackTrace();
		} catch (IOException e)
		{

			e.printStackTrace();
		} catch (JSONException e)
		{

			e.printStackTrace();
		} finally
		{
			// releases the connection, whether or not the answer was read
			client.getConnectionManager().shutdown();
		}

		return result;
	}
	
	/**
	 * Callback through which a server-supplied fetch interval reaches the owner, PushService.
	 */
	public interface PushChangeNotify{
		public void onNewInterval(int newIntervals);
	}
	/**
	 * Null until setPushChangeNotify is called; fetchData checks it before use.
	 */
	private PushChangeNotify notifier;
	public void setPushChangeNotify(PushChangeNotify notifier){
		this.notifier=notifier;
	}
	
}
