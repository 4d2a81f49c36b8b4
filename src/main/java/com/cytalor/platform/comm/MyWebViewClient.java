/*
 * Forwards page start, finish, error and link events to a WebViewClientListener, calling the base
 * class first for the page events, and keeps every followed link inside the same WebView.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes page start, finish, error and link events to a listener. Followed links load in the
 * same view.
 */
public class MyWebViewClient extends WebViewClient {

	/**
	 * Nothing in this class calls complete.
	 */
	public interface WebViewClientListener {
		void start(WebView view, String url, Bitmap favicon);

		void end(WebView view, String url);

		void error(WebView view, int errorCode, String description, String failingUrl);

		void urlLoading(WebView view, String url);

		void complete();
	}

	private WebViewClientListener listener;

	public MyWebViewClient(Context context, WebViewClientListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		listener.start(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		listener.end(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		listener.error(view, errorCode, description, failingUrl);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The listener is told before the load starts. Returning true after loadUrl stops the
		// system from handing the link to another app.
		listener.urlLoading(view, url);
		view.loadUrl(url);
		return true;
	}
}
