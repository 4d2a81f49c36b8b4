/*
 * A floating button shown as its own window through the WindowManager. It loads its icon from the
 * navigation's icon URL, stays hidden until that image arrives, and then shows it dimmed. Touches
 * on the inner image drag the window by rewriting the shared layout params. On release the button
 * snaps to the left or right edge, saves its position in preferences, and counts as a click if the
 * finger moved under 10 pixels. setParams must supply the window's layout params before any drag,
 * because every position update writes into them.
 */
package com.cytalor.platform.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.avazu.lib.imageloader.widget.BaseLazyLoadImageView;
import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.service.NavService;

import java.lang.reflect.Field;

@SuppressLint("NewApi")
public class NavButtonView extends RelativeLayout implements View.OnClickListener,
		View.OnTouchListener{
	
	private WindowManager windowManager;

	/**
	 * The same LayoutParams object the window was added with; every move mutates it and hands it
	 * back to updateViewLayout.
	 */
	private WindowManager.LayoutParams mParams;
	/**
	 * Touch point inside the view at press time, subtracted from the finger position so the view
	 * keeps the spot where it was grabbed.
	 */
	private float xInView;
	private float yInView;
	/**
	 * Press position on screen, with y measured below the status bar; compared against
	 * xInScreen/yInScreen to tell a drag from a click.
	 */
	private float xDownInScreen;
	private float yDownInScreen;
	private float xInScreen;
	private float yInScreen;
	private BasicLazyLoadImageView btn_show;
	private Context context;
	private Navigation info;
	/**
	 * Edge the button last snapped to; starts on the right and is passed to MyWindowManager on
	 * configuration changes.
	 */
	private boolean isInRight=true;
	
	/**
	 * Icon drawable from the image loader, used as the background; touches set its alpha to 255
	 * and dimRunnable brings it back to 120.
	 */
	private Drawable btn_bg;
	
	/**
	 * Message 1 re-applies the background dimmed to alpha 120 of 255. It is posted through
	 * dimRunnable after an idle delay.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what==1){
				setButtonBackground();
				if(btn_bg!=null)
					btn_bg.setAlpha(120);
			}
		};
	};
	
	/**
	 * Goes through handler message 1 rather than dimming directly, so the dimming always runs from
	 * the handler.
	 */
	Runnable dimRunnable = new Runnable() {
		
		@Override
		public void run() {
			handler.sendEmptyMessage(1);
		}
	};

	/**
	 * Only this constructor sets windowManager and info, so only it builds the button.
	 */
	public NavButtonView(Context context,Navigation info) {
		super(context);
		this.context = context;
		this.info = info;
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		initView();
		
	}
	
	/**
	 * With info left null, initView builds nothing here.
	 */
	public NavButtonView(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		initView();
	}
	
	private void controlInit(){
		btn_show = new BasicLazyLoadImageView(context);
		// 38 dp square, the same size getViewHeight and getViewWidth report.
		LayoutParams params = new LayoutParams(Tools.dip2px(getContext(),38),Tools.dip2px(getContext(),38));
		btn_show.setLayoutParams(params);
		// The click listener sits on this layout and the touch listener on the child; onTouch
		// consumes every event, so clicks arrive only through performClick.
		setOnClickListener(this);
		btn_show.setOnTouchListener(this);
		
		// Kept hidden until the icon has loaded; with no navigation icon the view is never made
		// visible here.
		setVisibility(View.GONE);
				
		final Navigation.NavigationIcon navigationIcon = info.getNavigationIcon();
		if(navigationIcon != null) {
			// When the icon arrives it becomes the background at alpha 120 and the button is
			// shown.
			btn_show.setImageLoadCompleteCallback(new BaseLazyLoadImageView.ImageLoadCompleteCallback(){
				public boolean loadComplete(BaseLazyLoadImageView view,
						Drawable drawable) {
					btn_bg = drawable;
					setButtonBackground();
					if(btn_bg!=null){
						LogHelp.i("tb_button_back_load_complete drawable: "+btn_bg.toString());
						btn_bg.setAlpha(120);
					}else{
						LogHelp.i("back drawable is null");
					}
					setVisibility(View.VISIBLE);
					return true;
				}} );
			btn_show.requestDisplayURL(UrlManager.getFullUrl(navigationIcon.getPicUrl()));
		}
		addView(btn_show);
		
	}
	
	private void initView(){
		
		if(info!=null){
			controlInit();
			// btn_bg is non-null here only if the load callback already ran inside controlInit. In
			// that case dimming is scheduled after 5 s; otherwise the stored version code is set
			// to an empty string.
			if(btn_bg!=null){
				handler.postDelayed(dimRunnable, 5000);
			}else{
				PreferenceHelper.setVersionCode(context, "");
			}
		}
		
	}
	
	/**
	 * Window position is the finger position minus the grab offset. For example, a finger at (300,
	 * 500) that grabbed the view at (10, 12) gives (290, 488). Nothing moves once MyWindowManager
	 * no longer holds a nav button view.
	 */
	private void updateViewPosition() {
		if (MyWindowManager.getInstance(context).getNavBtnView() != null) {
			mParams.x = (int) (xInScreen-xInView);
			mParams.y = (int) (yInScreen- yInView );
			
			windowManager.updateViewLayout(
					this,
					mParams);
		}
	}
	
	/**
	 * Pins x to the given value, keeps the finger's y, marks the left side and stores both
	 * coordinates in preferences.
	 */
	private void updateViewToLeft(int x) {
		if (MyWindowManager.getInstance(context).getNavBtnView() != null) {
			mParams.x = x;
			mParams.y = (int) (yInScreen- yInView );
			
			windowManager.updateViewLayout(
					this,
					mParams);
			isInRight=false;
			PreferenceHelper.setNavX(context, mParams.x);
			PreferenceHelper.setNavY(context, mParams.y);
		}
	}
	
	/**
	 * The caller passes the full screen width, or the larger screen dimension, as x; the right
	 * side is marked and the position stored.
	 */
	private void updateViewToRight(int x) {
		if (MyWindowManager.getInstance(context).getNavBtnView() != null) {
			mParams.x = x;
			mParams.y = (int) (yInScreen- yInView );
			
			windowManager.updateViewLayout(
					this,
					mParams);
			isInRight=true;
			PreferenceHelper.setNavX(context, mParams.x);
			PreferenceHelper.setNavY(context, mParams.y);
		}
	}
	
	public void ControlDestory() {
		removeAllViews();
	}
	
	/**
	 * Cancels a pending dimming and detaches the drawable's callback; any exception from that is
	 * ignored.
	 */
	public void ResourceDestory() {
		handler.removeCallbacks(dimRunnable);
		if (btn_bg != null) {
			try {
				btn_bg.setCallback(null);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Reads the status bar height through reflection on the platform's internal dimen class, and
	 * returns 0 if any step throws.
	 */
	public int getStatusBarHeight(Context context) {
		Class<?> c = null;
		Object obj = null;
		Field field = null;
		int resId = 0, statusBarHeight = 0;
		try {
			if (statusBarHeight == 0) {
				c = Class.forName("com.android.internal.R$dimen");
				obj = c.newInstance();
				field = c.getField("status_bar_height");
				resId = (Integer) field.get(obj);
				statusBarHeight = context.getResources().getDimensionPixelSize(resId);
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return statusBarHeight;
	}

	public int getViewHeight() {
		return Tools.dip2px(getContext(),38);
	}
	
	public int getViewWidth() {
		return Tools.dip2px(getContext(),38);
	}

	/**
	 * Tools.checkFile decides whether the navigation bar can be shown now or a refresh must be
	 * requested first.
	 */
	public void onClick(View v) {
		if(Tools.checkFile(getContext(), info)){
			LogHelp.i("nav file exist");
			MyWindowManager.getInstance(context).showNavigationBar(context, info);
			
		}else {
			LogHelp.i("downloadNavigationItemPic");
			NavService.refereshNavgationBar(context);
		}
	}
	
	/**
	 * Reports the current side to MyWindowManager and tears down an open navigation bar before the
	 * base class handles the change.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		MyWindowManager.getInstance(context).updateNavBtnView(isInRight);
		MyWindowManager.getInstance(context).destoryNavigationBar();
		super.onConfigurationChanged(newConfig);
	}

	@SuppressWarnings("deprecation")
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch event first restores full opacity.
		if(btn_bg!=null){
			btn_bg.setAlpha(255);
		}
		setButtonBackground();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xInView = event.getX();
			yInView = event.getY();
			xDownInScreen = event.getRawX();
			// y is taken below the status bar so it matches the coordinate written into mParams.y.
			yDownInScreen = event.getRawY() - getStatusBarHeight(context);
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight(context);
			break;
		case MotionEvent.ACTION_MOVE:
			xInScreen = event.getRawX();
			yInScreen = event.getRawY() - getStatusBarHeight(context);
			// 手指移动的时候更新小悬浮窗的位置
			if(Math.abs(xDownInScreen-xInScreen)>10f||Math.abs(yDownInScreen-yInScreen)>10f){
				updateViewPosition();
			}
			
			break;
		case MotionEvent.ACTION_UP:
			// 如果手指离开屏幕时，xDownInScreen和xInScreen相等，且yDownInScreen和yInScreen相等，则视为触发了单击事件。
			if(xInScreen>MyWindowManager.getInstance(context).screenWidth/2){
				int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
				int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
				if(MyWindowManager.isIshor(context)){
					if(heightPixels>widthPixels){
						updateViewToRight(heightPixels);
					}else{
						updateViewToRight(widthPixels);
					}
				}else{
					updateViewToRight(widthPixels);
				}
			}else{
				updateViewToLeft(0);
			}
			// A press at (100, 200) released at (105, 207) has deltas 5 and 7, both under 10, so
			// it counts as a click.
			if (Math.abs(xDownInScreen-xInScreen)<10f&&Math.abs(yDownInScreen-yInScreen)<10f) {
				performClick();
			}
			// Removing first keeps a single dimming pending, due 2 s after the latest release.
			handler.removeCallbacks(dimRunnable);
			handler.postDelayed(dimRunnable, 2000);
			break;
		default:
			break;
		}
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void setButtonBackground(){
		try {
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
				this.setBackgroundDrawable(btn_bg);
			}else {
				btn_show.setBackground(btn_bg);
			}
		} catch (Exception e) {
			
		}
		
	}
	
	/**
	 * Does nothing until the icon has loaded; otherwise it reapplies the background and schedules
	 * dimming after 5 s.
	 */
	public void setNavBtnViewBackground(){
		if(btn_bg==null){
			return;
		}
		setButtonBackground();
		handler.postDelayed(dimRunnable, 5000);
	}

	public void setParams(WindowManager.LayoutParams mParams) {
		this.mParams = mParams;
	}

}
