/*
 * Shows a full-screen page below a 60 dp title bar whose back button finishes the activity. The
 * WebView is taken from a pull-to-refresh container that has this activity as its reload listener.
 * onCreate loads the url extra through Tools.Paramet after the base setup, and the back key steps
 * through WebView history before leaving.
 */
package com.cytalor.platform;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.view.MainLayout;
import com.cytalor.platform.view.PullToRefreshWebView;
import com.cytalor.platform.view.WebViewTitleBar;

public class TabActivity extends BaseActivity {
	private WebView mWebView;
	private String url;

	private WebViewTitleBar titleBar  ;
	private View.OnClickListener backClick =new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			TabActivity.this.finish();
			
		}
	}   ;
	@Override
	protected WebView getWebView() {
		return mWebView;
	}

	protected MainLayout initContentView() {

		MainLayout indexLayout  =   new MainLayout(this); 
		titleBar = new WebViewTitleBar( this,backClick);
	
		RelativeLayout.LayoutParams titleLayoutparams = new RelativeLayout.LayoutParams(  RelativeLayout.LayoutParams.MATCH_PARENT , Tools.dip2px(this, 60f));
		// The title bar gets a fixed id so the content can be placed below it with
		// RelativeLayout.BELOW.
		titleBar.setId(Constants.WEBVIEW_TITLE_BAR_ID);
		indexLayout.addView(titleBar,titleLayoutparams);
		
		// This activity is passed as the ReLoadListener, which BaseActivity implements through
		// relod.
		PullToRefreshWebView pullToRefreshWebView = new PullToRefreshWebView(this,this);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT);
		
		contentParams.addRule(RelativeLayout.BELOW, Constants.WEBVIEW_TITLE_BAR_ID);
		
		// mWebView must be set here, because the base onCreate calls getWebView right after this
		// method returns.
		mWebView = pullToRefreshWebView.getRefreshableView();
		pullToRefreshWebView.setLayoutParams(contentParams);
		indexLayout.addWorkFrame(pullToRefreshWebView);
		indexLayout.setBackgroundColor(Color.WHITE);
		return indexLayout;
	}
	
	

	@Override
	public void onBackPressed() {
		// If checking or navigating history throws, the default back behaviour runs instead.
		try {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				
				super.onBackPressed();
			}
			
		} catch (Exception e) {
			super.onBackPressed();

		}

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read after the base onCreate, so initView has already configured the WebView before
		// loading starts.
		url = getIntent().getStringExtra("url");
	
		loadUrl(Tools.Paramet(url,this));
	
	
	}
}
