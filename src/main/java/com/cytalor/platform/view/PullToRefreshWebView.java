package com.cytalor.platform.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.Tools;

/**
 * A WebView under a header label. Pulling the page down from its top past 60dp and letting go
 * shows the loading label and asks the listener to reload. The touch is only taken over while
 * the page is at its top and the finger moves down, so the WebView scrolls normally otherwise.
 */
public class PullToRefreshWebView extends LinearLayout {

	public interface ReLoadListener {
		void relod();
	}

	private ReLoadListener listener;
	private WebView webView;
	private TextView header;
	private String pullLabel;
	private boolean modeNone;
	private boolean pulling;
	private float startY;
	private int touchSlop;
	private int threshold;

	public PullToRefreshWebView(Context context, ReLoadListener listener) {
		super(context);
		this.listener = listener;
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = Tools.dip2px(context, 60);
		pullLabel = LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_pull_refresh);

		header = new TextView(context);
		int pad = Tools.dip2px(context, 10);
		header.setPadding(pad, pad, pad, pad);
		header.setGravity(Gravity.CENTER);
		header.setTextColor(Color.DKGRAY);
		header.setVisibility(View.GONE);
		addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		webView = new WebView(context);
		addView(webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	public WebView getRefreshableView() {
		return webView;
	}

	/**
	 * Sets the label shown while pulling.
	 */
	public void setPullToRefreshLabel(String label) {
		pullLabel = label;
	}

	/**
	 * Keeps the pulling label from switching to the release label; pulling still refreshes.
	 */
	public void setModeNone() {
		modeNone = true;
	}

	private Runnable hideHeader = new Runnable() {
		@Override
		public void run() {
			onRefreshComplete();
		}
	};

	public void setRefreshing() {
		header.setText(LanguageUtil.getString(getContext(), LanguageUtil.STRING_ID.tb_pull_loading));
		header.setVisibility(View.VISIBLE);
	}

	public void onRefreshComplete() {
		header.setVisibility(View.GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (webView.getScrollY() == 0 && ev.getY() - startY > touchSlop) {
				pulling = true;
				startY = ev.getY();
			}
			break;
		default:
			break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pulling) {
			return super.onTouchEvent(ev);
		}
		float distance = ev.getY() - startY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (!modeNone && distance >= threshold) {
				header.setText(LanguageUtil.getString(getContext(), LanguageUtil.STRING_ID.tb_release_refresh));
			} else {
				header.setText(pullLabel);
			}
			header.setVisibility(distance > 0 ? View.VISIBLE : View.GONE);
			break;
		case MotionEvent.ACTION_UP:
			pulling = false;
			if (distance >= threshold) {
				// the loading label shows as the page reloads; a listener that shows its own
				// loading (setRefreshing on page start) keeps it until onRefreshComplete
				setRefreshing();
				listener.relod();
				post(hideHeader);
			} else {
				header.setVisibility(View.GONE);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			header.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		return true;
	}
}
