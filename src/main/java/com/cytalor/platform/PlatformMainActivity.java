/*
 * Shows a web page in a small, dialog-like window whose size comes from the screen's shorter edge
 * in dp, capped at 500. onCreate computes that width before the base setup so that initContentView
 * can size the WebView as a square. It then loads the intent's url, or the default main address,
 * through Tools.Paramet, and registers a receiver that finishes the activity on a package-scoped
 * login-success broadcast. The layout stays hidden while a page loads. It is shown in end, which
 * also resizes the window, zooms the page body to fit and rounds the window corners. The back key
 * is consumed.
 */
package com.cytalor.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.drawable.DrawableCreater;
import com.cytalor.platform.view.MainLayout;

import java.lang.reflect.Field;

public class PlatformMainActivity extends BaseActivity {

	private WebView mWebView;
	private MainLayout mainLayout;
	/**
	 * Window side length in dp from calculateWebViewWidth; set before super.onCreate and converted
	 * with dip2px wherever pixels are needed.
	 */
	private int width;

	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				// Only the action built from the package name plus the login-success suffix closes
				// the activity. For package a.b, that action is a.b.cytalor.action.LOGIN_SUCCESS.
				if (!TextUtils.isEmpty(action) && action.equals(getPackageName() + ".cytalor.action.LOGIN_SUCCESS")) {
					finish();
				}
			}
		}
	};

	private int calculateWebViewWidth() {
		int widthPix = getResources().getDisplayMetrics().widthPixels;
		int heightPix = getResources().getDisplayMetrics().heightPixels;
		// Uses the shorter edge so the result is the same in either orientation. If px2dp then
		// gives 360, the result is 360; 600 would be capped to 500.
		int screenWidth = widthPix <= heightPix ? widthPix : heightPix;

		screenWidth = Tools.px2dp(this, screenWidth);
		LogHelp.i("real screen width in dp: " + screenWidth);
		int maxWidth = 500;
		return screenWidth < maxWidth ? screenWidth : maxWidth;
	}

	private int getStatusBarHeight() {
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

		int statusBarHeight = rect.top;
		LogHelp.i("statusBarHeight window: " + statusBarHeight);

		// When the visible frame reports no top inset, the height is read by reflection from the
		// platform's internal status_bar_height dimension; any failure leaves it at 0.
		if (statusBarHeight == 0) {
			try {
				Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
				Object obj = dimenClass.newInstance();
				Field field = dimenClass.getField("status_bar_height");
				int resId = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = getResources().getDimensionPixelSize(resId);
				LogHelp.i("statusBarHeight reflect: " + statusBarHeight);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}

		return statusBarHeight;
	}

	private String getUrlFromIntent(Intent intent) {
		if (intent == null)
			return null;
		else
			return intent.getStringExtra("url");
	}

	/**
	 * Registered in onCreate and removed in onDestroy.
	 */
	private void registerEventReceiver() {
		IntentFilter intentFilter = new IntentFilter(getPackageName() + ".cytalor.action.LOGIN_SUCCESS");
		registerReceiver(eventReceiver, intentFilter);
	}

	private void scaleWebView() {
		// Content width in dp is the window width minus the status bar height and the 8 dp padding
		// on each side. For example, width 360 with a 24 dp bar gives 320, and zoom is 320 divided
		// by Constants.SMALL_HTML_DEFAULT_WIDTH.
		float contentWidth = width - Tools.px2dp(this, getStatusBarHeight()) - 8 - 8;
		float zoom = contentWidth / Constants.SMALL_HTML_DEFAULT_WIDTH;

		// Runs as a javascript: URL against the page that is currently loaded, which is why end
		// calls it.
		String url = "javascript:document.body.style.zoom = " + String.valueOf(zoom) + ";";
		getWebView().loadUrl(url);
	}

	/**
	 * Sets a transparent window background with 10 dp rounded corners; end and onResume reapply
	 * it.
	 */
	private void setCorner() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadius(Tools.dip2px(this, 10.0F));
		drawable.setColor(Color.TRANSPARENT);
		getWindow().setBackgroundDrawable(drawable);
	}



	private void unRegisterEventReceiver() {
		// Any exception is ignored, for example when the receiver is not registered.
		try {
			unregisterReceiver(eventReceiver);
		} catch (Exception e) {

		}
	}

	public void end(WebView view, String url) {
		super.end(view, url);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// The window width matches the WebView from initContentView: width converted to px, minus
		// the status bar height in px. The height follows the content.
		params.width = Tools.dip2px(this, width) - getStatusBarHeight();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);

		scaleWebView();
		LogHelp.i("load end url: " + url);
		// The layout that start hid becomes visible only after the page has finished loading and
		// been resized.
		getMainLayout().setVisibility(View.VISIBLE);

		setCorner();
	}

	public void error(WebView view, int errorCode, String description, String failingUrl) {
		// Overrides the base without calling it: instead it shows a cancelable dialog whose
		// refresh button calls relod.
		showAlertDialog(LanguageUtil.getString(this, LanguageUtil.STRING_ID.tb_open_web_err_title),
			LanguageUtil.getString(this, LanguageUtil.STRING_ID.tb_open_web_err_info),
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					relod();
				}
			}, LanguageUtil.getString(this, LanguageUtil.STRING_ID.tb_refresh), true);
		
	
			// Uses this class's own mainLayout field, assigned in initContentView; it is the same
			// object the base stores.
			if (mainLayout != null) {
				mainLayout.showPageError();
			}
		
	}

	@Override
	protected WebView getWebView() {
		return mWebView;
	}

	protected MainLayout initContentView() {
		int statusHeight = getStatusBarHeight();

		mainLayout = new MainLayout(this);
		// The WebView is a square of width dp in px minus the status bar height, centered in its
		// parent, so width must already be set.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Tools.dip2px(this, width) - statusHeight,
				Tools.dip2px(this, width) - statusHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mWebView = new WebView(this);
		mWebView.setLayoutParams(params);
		mWebView.setBackgroundColor(Color.WHITE);
		mainLayout.addWorkFrame(mWebView);

		mainLayout.setBackgroundDrawable(DrawableCreater.createDialogBackground(this));
		// The 8 dp padding on each side is the 8 + 8 subtracted in scaleWebView.
		mainLayout.setPadding(Tools.dip2px(this, 8.0F), Tools.dip2px(this, 8.0F), Tools.dip2px(this, 8.0F),
				Tools.dip2px(this, 8.0F));
		return mainLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		width = calculateWebViewWidth();

		super.onCreate(savedInstanceState);

		String url = getUrlFromIntent(getIntent());
		if (TextUtils.isEmpty(url)) {
			// A missing or empty url extra falls back to UrlManager.getWebMain().
			loadUrl(Tools.Paramet(UrlManager.getWebMain(), this));
		} else {
			loadUrl(Tools.Paramet(url,this));
		}

		registerEventReceiver();

		try {
			// setFinishOnTouchOutside exists from API 11, hence the version check; touches outside
			// the window then don't close it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setFinishOnTouchOutside(false);
			}
		} catch (Exception e) {
		}

		View layout = getMainLayout();
		// Stays hidden until end makes it visible.
		if (layout != null)
			layout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterEventReceiver();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the back key cannot close this window.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String url = getUrlFromIntent(intent);
		// A new intent that carries a url loads it into this instance; one without a url changes
		// nothing.
		if (!TextUtils.isEmpty(url)) {
			loadUrl(Tools.Paramet(url,this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Only the width is reapplied on resume; the height keeps whatever end or urlLoading last
		// set.
		params.width = Tools.dip2px(this, width) - getStatusBarHeight();
		getWindow().setAttributes(params);

		setCorner();
	}

	@Override
	public void start(WebView view, String url, Bitmap favicon) {
		super.start(view, url, favicon);
		// Hides the layout while each page loads.
		getMainLayout().setVisibility(View.GONE);
	}

	@Override
	public void urlLoading(WebView view, String url) {
		// Sets the window to the same square size as the WebView in initContentView.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = Tools.dip2px(this, width) - getStatusBarHeight();
		params.height = Tools.dip2px(this, width) - getStatusBarHeight();
		getWindow().setAttributes(params);
	}


}
