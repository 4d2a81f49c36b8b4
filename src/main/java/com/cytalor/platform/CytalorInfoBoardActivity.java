/*
 * Shows a queue of notice pages as a small window. The window holds a WebView and a bottom bar
 * with a checkbox, a one-line message and a close icon. The pages arrive in the intent as a list
 * of maps with "html" and "url" keys. onCreate and onNewIntent load the first page, and each close
 * moves mHtmlIndex forward until the last page, which broadcasts INFO_BOARD_CLOSED and finishes. A
 * short tap on a page opens its url in another app. The window width comes from the smaller screen
 * side capped at 500 and is applied again in onResume, end and urlLoading. The error callback
 * broadcasts SHOW_INFO_BOARD_FAILED and finishes.
 */
package com.cytalor.platform;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.view.MainLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CytalorInfoBoardActivity extends BaseActivity {

	private WebView mWebView;
	/**
	 * Position of the current page in mHtmlList. onNewIntent resets it to 0, and closeInfoBoard
	 * advances it.
	 */
	private int mHtmlIndex;
	private RelativeLayout mBottomBarLayout;
	private RelativeLayout.LayoutParams mBottomBarParam;
	private MainLayout mainLayout;
	private String closeIconUrl;
	private String msgString;
	private BasicLazyLoadImageView mCloseImage;
	private CheckBox mCheckbox;
	/**
	 * Mirrors the checkbox; its listener and setCheckboxValue keep it in sync. Every close saves
	 * it through setIsNotShowBoardToday.
	 */
	private boolean mIsChecked;
	private TextView mTextView;
	private String mHtmlString;
	/**
	 * Link of the page currently shown, which a short tap opens. It changes whenever mHtmlIndex
	 * moves to the next page.
	 */
	private String mUrlString;
	private ArrayList<HashMap<String, String>> mHtmlList;
	/**
	 * In milliseconds. A touch released sooner than this after going down counts as a tap.
	 */
	private static final int MAX_CLICK_DURATION =200;
	private long startClickTime;
	/**
	 * Width in dp from calculateWebViewWidth. It is set before super.onCreate, and initContentView
	 * and the window sizing read it.
	 */
	private int width;
	
	/**
	 * Takes the smaller screen side in pixels, converts it with px2dp and caps the result at 500.
	 * For example, a converted value of 360 stays 360, while 800 becomes 500.
	 */
	private int calculateWebViewWidth(){
		int windowWidth = getResources().getDisplayMetrics().widthPixels;
		int windowHeight = getResources().getDisplayMetrics().heightPixels;
		int windowsize = windowWidth > windowHeight ? windowHeight : windowWidth;
		int webViewWidth = Tools.px2dp(this, windowsize);
		return webViewWidth < 500 ? webViewWidth : 500;
	}
	
	private void closeInfoBoard() {
		// The checkbox state and the close time are saved on every close, including closes that
		// only move to the next page.
		PreferenceHelper.setIsNotShowBoardToday(CytalorInfoBoardActivity.this, mIsChecked);
		PreferenceHelper.setLastShowInfoBoardTime(CytalorInfoBoardActivity.this,Calendar.getInstance().getTimeInMillis());
		// When a later page exists, the WebView is hidden, mUrlString moves to the new page, the
		// view is blanked and the next html is loaded. end makes the WebView visible again.
		if(mHtmlList != null && mHtmlIndex < (mHtmlList.size() - 1)){
			mHtmlIndex++;
			mWebView.setVisibility(View.GONE);
			mUrlString = mHtmlList.get(mHtmlIndex).get("url");
			loadUrl("about:blank");
			LogHelp.i("URL", mHtmlList.get(0).get("url"));
			LogHelp.i("html", mHtmlList.get(0).get("html"));
			loadData(mHtmlList.get(mHtmlIndex).get("html"));
		}else{
			// On the last page, or with no list, the close is broadcast before the activity
			// finishes.
			onInfoBoardClosed();
			finish();
		}
		
	}

	/**
	 * Also stores the list in mHtmlList. Callers ignore the return value and read the field
	 * instead.
	 */
	private ArrayList<HashMap<String, String>> getHtmlListFromIntent(Intent intent){
		if (intent == null) {
			return null;
		} else {
			mHtmlList = (ArrayList<HashMap<String, String>>)intent.getSerializableExtra("htmlList");
			LogHelp.i("showInfoBoard", String.valueOf(mHtmlList.size()));
			return mHtmlList;
		}
	}
	private String getIconStringFromIntent(Intent intent){
		if (intent == null) {
			return null;
		} else {
			return intent.getStringExtra("closeButtonUrl");
		}
	}
	private String getMsgStringFromIntent(Intent intent){
		if (intent == null) {
			return null;
		} else {
			return intent.getStringExtra("msgString");
		}
	}

	/**
	 * Uses the top of the window's visible display frame. When that top is 0, the reflection
	 * fallback below is tried. If it throws, the stack trace is printed and 0 is returned. Callers
	 * subtract the result in pixels from the window width.
	 */
	private int getStatusBarHeight() {
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top;
		LogHelp.i("statusBarHeight window: "+ statusBarHeight);
		if (statusBarHeight == 0) {
			// fall back to the internal framework dimension
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int resId = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = getResources().getDimensionPixelSize(resId);
				LogHelp.i("statusBarHeight reflect: "+ statusBarHeight);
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

	private void onInfoBoardClosed() {
		Tools.sendStatusBroadcast(this, Constants.INFO_BOARD_CLOSED);
	}

	private void onShowInfoBoardFailed() {
		Tools.sendStatusBroadcast(this, Constants.SHOW_INFO_BOARD_FAILED);
	}
	
	private void openUrl(){
		LogHelp.i("openUrl");
		// Does nothing for a null url. Otherwise it hands the url to whichever app handles
		// ACTION_VIEW.
		if(mUrlString != null){
			Intent intent = new Intent(Intent.ACTION_VIEW); 
			Uri uri = Uri.parse(mUrlString);
			intent.setData(uri);
			// An empty url, or one that no app can view, opens nothing.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		}
		
	}
	
	private void setCheckboxValue() {
		// Flips the flag and then the checkbox. setChecked fires the change listener, which writes
		// the same value back to mIsChecked.
		mIsChecked = !mIsChecked;
		mCheckbox.setChecked(mIsChecked);
	}


	/**
	 * Gives the window a transparent background with 10 dp rounded corners. onResume and end
	 * reapply it after each size change.
	 */
	private void setCorner(){
		GradientDrawable gDrawable = new GradientDrawable();
		gDrawable.setCornerRadius(Tools.dip2px(this, 10));
		gDrawable.setColor(Color.TRANSPARENT);
		getWindow().setBackgroundDrawable(gDrawable);
	}

	@Override
	public void end(WebView view, String url) {
		super.end(view, url);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The window width is the pixel value of width minus the status bar height. For example,
		// if dip2px gives 1080 and the bar is 72, the window is 1008 px wide, and the height then
		// wraps the content.
		lp.width = Tools.dip2px(this,width)-getStatusBarHeight();
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		LogHelp.i("load end url: "+url);
		// Shows the layout and WebView that start and closeInfoBoard hid while the page loaded.
		getMainLayout().setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.VISIBLE);
		mainLayout.setVisibility(View.VISIBLE);
		setCorner();
	}


	@Override
	public void error(WebView view, int errorCode, String description,
			String failingUrl) {
		// Any load error ends the whole board, even when later pages remain.
		onShowInfoBoardFailed();
		finish();
	}

	@Override
	protected WebView getWebView() {
		return mWebView;
	}

	@Override
	protected MainLayout initContentView() {
		
		// Both the WebView and the bottom bar use the same width as the window: width in pixels
		// minus this status bar height.
		int statusHeight = getStatusBarHeight();
		mainLayout = new MainLayout(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Tools.dip2px(this,width)-statusHeight,LayoutParams.WRAP_CONTENT);
		mWebView = new WebView(this);
		mWebView.setBackgroundColor(Color.BLACK);
		mWebView.setLayoutParams(layoutParams);
		// The id lets the bottom bar be placed BELOW the WebView with a RelativeLayout rule.
		mWebView.setId(12345);
		// Returns true for every event, so the WebView never gets touches to scroll or follow
		// links. A down/up pair shorter than MAX_CLICK_DURATION opens mUrlString.
		mWebView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startClickTime = Calendar.getInstance().getTimeInMillis();
					break;
				case MotionEvent.ACTION_UP:
					long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
					if (clickDuration < MAX_CLICK_DURATION) {
						openUrl();
					}
				}
				return true;
			}
		});
		mainLayout.addWorkFrame(mWebView);
		mBottomBarLayout = new RelativeLayout(this);
		mBottomBarParam = new LayoutParams(Tools.dip2px(this,width)-statusHeight,Tools.dip2px(this, 30));
		mBottomBarParam.addRule(RelativeLayout.BELOW, 12345);
		mBottomBarLayout.setBackgroundColor(Color.WHITE);
		mainLayout.addView(mBottomBarLayout, mBottomBarParam);
		mCheckbox = new CheckBox(this);
		// The id lets the message label be placed RIGHT_OF the checkbox.
		mCheckbox.setId(123456);
		mCheckbox.setScaleX(0.6f);
		mCheckbox.setScaleY(0.6f);
		mCheckbox.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				mIsChecked = isChecked;
			}
		});
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Negative 5 dp margins pull the checkbox, scaled to 60%, out toward the edges of the bar.
		lParams.setMargins(Tools.dip2px(this, -5), Tools.dip2px(this, -5), Tools.dip2px(this, -5),Tools.dip2px(this, -5));
		mBottomBarLayout.addView(mCheckbox, lParams);
		mTextView = new TextView(this);
		mTextView.setTextSize(10);
		mTextView.setMaxLines(1);
		mTextView.setTextColor(Color.BLACK);
		mTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setCheckboxValue();
			}
		});
		RelativeLayout.LayoutParams lParams2= new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lParams2.addRule(RelativeLayout.RIGHT_OF, 123456);
		lParams2.addRule(RelativeLayout.CENTER_VERTICAL);
		mBottomBarLayout.addView(mTextView,lParams2);
		// The 30 dp container is the tap target for closing. The 10 dp image inside it only shows
		// the icon.
		RelativeLayout rlCloseButton = new RelativeLayout(this);
		RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams(Tools.dip2px(this, 30),Tools.dip2px(this, 30));
		closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlCloseButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				closeInfoBoard();
				
			}
		});
		mBottomBarLayout.addView(rlCloseButton, closeBtnParams);
		mCloseImage = new BasicLazyLoadImageView(this);
		RelativeLayout.LayoutParams closeIconParams = new RelativeLayout.LayoutParams(Tools.dip2px(this, 10),Tools.dip2px(this, 10));
		closeIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		closeIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlCloseButton.addView(mCloseImage,closeIconParams);
		return mainLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Computed before super.onCreate so that width is ready for initContentView.
		width = calculateWebViewWidth();
		super.onCreate(savedInstanceState);
		LogHelp.i("onCreate","activity");
		getHtmlListFromIntent(getIntent());
		closeIconUrl = getIconStringFromIntent(this.getIntent());
		msgString = getMsgStringFromIntent(this.getIntent());
		// Reads page 0 directly, so the intent must carry a non-empty "htmlList".
		mHtmlString = mHtmlList.get(0).get("html");
		mUrlString = mHtmlList.get(0).get("url");
		LogHelp.i("mUrlString", mUrlString);
		if (!TextUtils.isEmpty(mHtmlString)) {
			LogHelp.i("mHtmlString", mHtmlString);
			loadData(mHtmlString);
		} else {
			// An empty first html broadcasts SHOW_INFO_BOARD_FAILED. The activity itself is not
			// finished here.
			onShowInfoBoardFailed();
		}
		if (!TextUtils.isEmpty(msgString)) {
			LogHelp.i("mHtmlString", msgString);
			mTextView.setText(msgString);
		}
		if (!TextUtils.isEmpty(closeIconUrl)) {
			LogHelp.i("closeIconUrl", closeIconUrl);
			mCloseImage.requestDisplayURL(closeIconUrl);
		}
		View view = getMainLayout();
		if(view != null){
			// Kept hidden until the first page finishes loading and end shows it.
			view.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back behaves like the close button: it moves to the next page or finishes. The key is
		// not passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeInfoBoard();
			return false;
		}
		return super.onKeyDown(keyCode, event);

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		getHtmlListFromIntent(intent);
		closeIconUrl = getIconStringFromIntent(intent);
		msgString = getMsgStringFromIntent(intent);
		// A new intent restarts at page 0 with the new list. Unlike onCreate, an empty first html
		// keeps the current page and sends no failure broadcast.
		mHtmlIndex = 0;
		mHtmlString = mHtmlList.get(0).get("html");
		mUrlString = mHtmlList.get(0).get("url");
		if (!TextUtils.isEmpty(mHtmlString)) {
			loadData(mHtmlString);
		}
		if (!TextUtils.isEmpty(msgString)) {
			mTextView.setText(msgString);
		}
		if (!TextUtils.isEmpty(closeIconUrl)) {
			mCloseImage.requestDisplayURL(closeIconUrl);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Reapplies the width and rounded background each time the activity comes back to the
		// front.
		lp.width = Tools.dip2px(this,width)-getStatusBarHeight();
		getWindow().setAttributes(lp);
		setCorner();
	}

	@Override
	public void start(WebView view, String url, Bitmap favicon) {
		super.start(view, url, favicon);
		// Hides the layout while a page loads, and end shows it again.
		getMainLayout().setVisibility(View.GONE);
	}

	@Override
	public void urlLoading(WebView view, String url) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = Tools.dip2px(this,width)-getStatusBarHeight();
		// Height is set equal to width, so the window is square while a url loads.
		lp.height = Tools.dip2px(this,width)-getStatusBarHeight();
		getWindow().setAttributes(lp);
	}

}
