/*
 * Provides a base activity that hosts a WebView. Subclasses supply the WebView and the root
 * layout. onCreate builds that layout, sets it as the content view and configures the WebView, in
 * that order, so getWebView must return a non-null view once initContentView has returned. Pages
 * load either by URL, which also records mainUrl, or from an HTML string sent as base64 data. The
 * activity is the listener for its WebView client and for pull-to-refresh. Its start, end and
 * error callbacks show and dismiss one shared progress dialog, and relod chooses between a plain
 * reload and reloading the last real address.
 */
package com.cytalor.platform;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.MyWebViewClient;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.js.JavaScriptInterface;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.view.MainLayout;
import com.cytalor.platform.view.PullToRefreshWebView;

import java.nio.charset.Charset;

@SuppressLint("InlinedApi")
public abstract class BaseActivity extends CytalorBaseActivity implements MyWebViewClient.WebViewClientListener,
		PullToRefreshWebView.ReLoadListener {
	/**
	 * Last address given to loadUrl, and the fallback for checkUrl. PlatformMainActivity and
	 * TabActivity call loadUrl only after super.onCreate, so the bridge built in initView receives
	 * null here.
	 */
	private String mainUrl;
	/**
	 * Set to this in onCreate and used for the localized network-error message in loadUrl.
	 */
	private Context context;
	/**
	 * Only one progress dialog is tracked; showLoading replaces this reference only when no dialog
	 * is currently showing.
	 */
	private ProgressDialog loadingDialog;
	private MainLayout mainLayout;

	/**
	 * Stops the JavaScript bridge from being registered twice; whichever of initView or start runs
	 * first sets it.
	 */
	private boolean hasAddJS;
	/**
	 * Snapshot of the WebView history, refreshed by checkUrl and relod before each use.
	 */
	private WebBackForwardList mWebBackForwardList;

	/**
	 * 检查url：返回历史中最近一个非 data:text/html 的地址，否则返回主地址
	 */
	private String checkUrl() {
		// copyBackForwardList returns a copy, so the scan below works on a fixed list.
		mWebBackForwardList = getWebView().copyBackForwardList();

		String url = null;
		int count = mWebBackForwardList.getSize();

		if (count != 0) {
			// Scans from the newest entry backwards. For example, history [main page, data page,
			// data page] returns the URL at index 0.
			for (int i = count - 1; i >= 0; i--) {
				url = mWebBackForwardList.getItemAtIndex(i).getUrl();
				if (!url.contains("data:text/html"))
					return mWebBackForwardList.getItemAtIndex(i).getUrl();
			}
		}
		// Reached when history is empty or when every entry is inline HTML.
		return mainUrl;
	}

	public void complete() {

	}

	/**
	 * 开启Webview本地缓存
	 * 
	 */
	private void enableWebviewCache(WebView webView) {
		// ：设置缓存模式
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// ：获取保存缓存文件的路径
		String cacheDirPath = super.getCacheDir().getAbsolutePath()+"/cytalor/";
		// ：设置缓存路径
		webView.getSettings().setAppCachePath(cacheDirPath);
		// ：设置支持缓存
		webView.getSettings().setAppCacheEnabled(true);
	}
	@Override
	public void dismissLoading() {
		// Does nothing if no dialog has been created yet; end, error and onPause call it.
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}

	/**
	 * A finished load closes the dialog opened in start, and error does the same for a failed one.
	 */
	@Override
	public void end(WebView view, String url) {
		dismissLoading();
	}

	@Override
	public void error(WebView view, int errorCode, String description,
			String failingUrl) {
		dismissLoading();
	}

	protected View getMainLayout() {
		return mainLayout;
	}

	/**
	 * 获取Ua标识
	 * 
	 * @param context
	 */
	public String getUa(Context context) {
		// Reads the agent string from the current WebView's settings, so getWebView must already
		// be non-null.
		return getWebView().getSettings().getUserAgentString();

	}

	/**
	 * Must return the WebView that initContentView placed in the layout; onCreate calls it right
	 * after initContentView.
	 */
	protected abstract WebView getWebView();

	/**
	 * Called once from onCreate before setContentView; implementations create the WebView here so
	 * it is ready for initView.
	 */
	protected abstract MainLayout initContentView();
	/**
	 * 初始化web容器相关设置
	 * 
	 * @param webView
	 */
	protected void initView(WebView webView) {
		// A null WebView skips all setup, including the bridge registration and the stored user
		// agent.
		if (webView != null) {
			LogHelp.i("webviewInit");
			webView.getSettings().setJavaScriptEnabled(true);
			// Saving of passwords, form data and view state is switched off for this WebView.
			webView.getSettings().setSavePassword(false);
			webView.getSettings().setSaveFormData(false);
			webView.setSaveEnabled(false);

			// This activity is passed as both the context and the WebViewClientListener of the
			// client.
			webView.setWebViewClient(new MyWebViewClient(this, this));
			webView.setWebChromeClient(new WebChromeClient());
			webView.setVerticalScrollBarEnabled(false);

			webView.setHorizontalScrollBarEnabled(false);
			// start checks the same flag, so the bridge is added by whichever of the two runs
			// first.
			if (!hasAddJS) {
				webView.addJavascriptInterface(new JavaScriptInterface(this, getWebView(), mainUrl), "CytalorPfJs");
				hasAddJS = true;
				LogHelp.i("add js");
			}

			// Persists the agent string read from the WebView that has just been configured.
			PreferenceHelper.setUserAgent(this, getUa(this));
		}
	}

	/**
	 * 初始化数据
	 */
	protected void loadData(String data) {

		// HTML is loaded only when the network check passes, even though it is local; otherwise
		// only a log line is written.
		if (Tools.isNetworkAvailable(this)) {
			// Base64, so that '#' and '%' in the page stay as they are.
			getWebView().loadData(Base64.encodeToString(data.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP),
					"text/html; charset=UTF-8", "base64");
			LogHelp.i("loadUrl", data);
		} else {
			LogHelp.i("load url network unavailable");
		}
	}

	/**
	 * 初始化数据
	 */
	protected void loadUrl(final String mainUrl) {
		// mainUrl is recorded before the network check, so checkUrl falls back to it even when
		// loading was refused.
		this.mainUrl = mainUrl;
		if (Tools.isNetworkAvailable(this)) {
			getWebView().loadUrl(mainUrl);
			LogHelp.i("loadUrl", mainUrl);
		} else {
			// Without a network connection, a non-cancelable dialog offers only OK, which finishes
			// the activity.
			showAlertDialog("Cytalor", LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_network_invalid),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							finish();

						}
					}, "OK", false);
			LogHelp.i("load url network unavailable");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, so it comes first here.
		setWindowFeature();
		LogHelp.i(getClass().getSimpleName(), "onCreate");
		context = this;
		mainLayout = initContentView();
		setContentView(mainLayout);
		initView(getWebView());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogHelp.i(getClass().getSimpleName(), "onDestroy");
		// Cache and history are cleared and the layout's children removed before the WebView is
		// destroyed.
		getWebView().clearCache(true);
		getWebView().clearHistory();
		
		mainLayout.removeAllViews();
		getWebView().destroy();		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes any loading dialog when the activity leaves the foreground.
		dismissLoading();
		LogHelp.i(getClass().getSimpleName(), "onPause");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogHelp.i(getClass().getSimpleName(), "onRestart");
	}

	@Override
	protected void onResume() {
		// Reapplies the stored orientation before super.onResume, calling setRequestedOrientation
		// only when it differs, for example a stored landscape while the current setting is
		// portrait.
		int currentOrientation = getRequestedOrientation();
		int savedOrientation = PreferenceHelper.getScreenOrientation(this);
		if (currentOrientation != savedOrientation) {
			setRequestedOrientation(savedOrientation);
		}
		MyWindowManager.getInstance(this).invisibleNavigationbar();
		super.onResume();
		LogHelp.i(getClass().getSimpleName(), "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogHelp.i(getClass().getSimpleName(), "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogHelp.i(getClass().getSimpleName(), "onStop");
	}

	@Override
	public void relod() {
	
		// url starts empty, so an empty history fails the contains check below and leads to a
		// plain reload.
		String url = "";
		mWebBackForwardList = getWebView().copyBackForwardList();
	
			if (mWebBackForwardList.getSize() > 0) {
				int entry = mWebBackForwardList.getCurrentIndex();
				WebHistoryItem item = mWebBackForwardList.getItemAtIndex(entry);
				url = item.getUrl();
				
			} 
	
			// For a data:text/html page, loads the newest non-inline history address or mainUrl
			// instead of reloading the current entry.
			if(url.contains("data:text/html")) {
				getWebView().loadUrl(checkUrl());
			}else {
				getWebView().reload();
			}
		

	}

	/**
	 * make the activity not have a titlebar
	 */
	protected void setWindowFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * isCanBack controls whether the back key cancels the dialog; there is a single neutral
	 * button, and okListener handles it.
	 */
	public void showAlertDialog(String title, String msg, DialogInterface.OnClickListener okListener, String btnOkText, boolean isCanBack) {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
		mBuilder.setTitle(title).setMessage(msg).setNeutralButton(btnOkText, okListener).setCancelable(isCanBack).show();
	}

	@Override
	public void showLoading() {
		// A new dialog is built only when none exists or the last one is no longer showing, so
		// repeated start calls don't stack dialogs.
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setCanceledOnTouchOutside(false);
			String msg = LanguageUtil.getString(this, LanguageUtil.STRING_ID.tb_pull_loading);
			loadingDialog.setMessage(msg);
			loadingDialog.show();
		}
	}

	@Override
	public void start(WebView view, String url, Bitmap favicon) {
		showLoading();
		// Second place the bridge can be registered, on the view passed in, if initView did not
		// register it.
		if (!hasAddJS) {
			view.addJavascriptInterface(new JavaScriptInterface(this, getWebView(), mainUrl), "CytalorPfJs");
			hasAddJS = true;
		}
	}

	@Override
	public void urlLoading(WebView view, String url) {

	}

}
