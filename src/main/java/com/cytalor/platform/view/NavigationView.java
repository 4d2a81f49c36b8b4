/*
 * The sliding navigation bar: a background image over translucent black, behind a horizontal row
 * of NavigationItemView cells, one per navigation entry with equal width. scrollOut slides it in
 * from the left and schedules an automatic hide after 5 s. Hiding slides it out, marks it gone and
 * calls dismissNavigationBar. The TB icon is restored only when position is still 0. Item clicks
 * arrive through change, which records the clicked position and hides at once.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.avazu.lib.imageloader.widget.BaseLazyLoadImageView;
import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.manager.MyWindowManager;

import org.json.JSONObject;

public class NavigationView extends RelativeLayout implements NavigationItemView.ItemChangeListener{
	
	/**
	 * Direction codes for animVisible: -1 slides in, any other value slides out.
	 */
	private static final int ANIM_TYPE_UN_VISITLE = 1;
	private static final int ANIM_TYPE_VISITLE = -1;
	private static final int SHOW_TIME = 5000;

	private Animation visible, invisible;
	private RelativeLayout main;
	private LinearLayout layout;
	private Navigation info;
	private Context context;
	private Drawable layout_bg;
	private BasicLazyLoadImageView background;
	
	/**
	 * Set to 0 by scrollOut and to the clicked item by change; only 0 restores the TB icon when
	 * the bar finishes hiding.
	 */
	private int position;
	private int type =1;//0自动收回为1 否则为2

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Inflated from XML there is no navigation to show: an empty one, with no items.
		this.info = new Navigation(new JSONObject());
		initView(context);
	}
	
	public NavigationView(Context context,Navigation info) {
		super(context);
		this.context = context;
		this.info = info;
		initView(context);
	}

	/**
	 * Offsets are fractions of the view's own width. For a 720 pixel wide view, sliding in starts
	 * at -720 and ends at 0, and sliding out does the reverse; both take 400 ms.
	 */
	private Animation animVisible(int type){
		TranslateAnimation animation;
		 if(type == ANIM_TYPE_VISITLE){
			 animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, 
					 TranslateAnimation.RELATIVE_TO_SELF, 0,
					 TranslateAnimation.RELATIVE_TO_SELF, 0,
					 TranslateAnimation.RELATIVE_TO_SELF, 0);
		 }else {
			animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
									TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
									TranslateAnimation.RELATIVE_TO_SELF, 0,
									TranslateAnimation.RELATIVE_TO_SELF, 0 );
		}
		 animation.setDuration(400);
		return animation;
	}
	
	private void controlInit(Context context){
		main = new RelativeLayout(context);
		addView(main);
		background = new BasicLazyLoadImageView(context);
		RelativeLayout.LayoutParams paramsBG = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The background spans from the top down to the bottom of the item row with id 10086, so
		// its height follows the row. The id is assigned below, before layout resolves the rule.
		paramsBG.addRule(RelativeLayout.ALIGN_BOTTOM,10086);
		paramsBG.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		background.setBackgroundColor(0x7F000000);
		// A loaded image replaces the background color.
		background.setImageLoadCompleteCallback(new BaseLazyLoadImageView.ImageLoadCompleteCallback(){
			@SuppressWarnings("deprecation")
			public boolean loadComplete(BaseLazyLoadImageView view,Drawable drawable) {
				layout_bg = drawable;
				background.setBackgroundDrawable(layout_bg);
				return true;
			}});
		// With no navigation background the semi-transparent black stays.
		if (info.getNavigationBg() != null) {
			background.requestDisplayURL(UrlManager.getFullUrl(info.getNavigationBg().getPicUrl()));
		}
		main.addView(background,paramsBG);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		layout = new LinearLayout(context);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setId(10086);
		// The slide-in animation is built once and reused; the slide-out one is rebuilt on every
		// hide.
		visible = animVisible(ANIM_TYPE_VISITLE);
		main.addView(layout);
		
		addItemViews();
	}
	
	private void initView(Context context){
		controlInit(context);
	}
	
	private void addItemViews(){
		// Width 0 with weight 1 gives every item an equal share of the row; the same params object
		// is used for every item.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Tools.dip2px(context,62),1);
		params.gravity=Gravity.CENTER_VERTICAL;
		for (int i = 0; i < info.getNavigation().size(); i++) {
			NavigationItemView view = new NavigationItemView(context, info.getNavigation().get(i),info.getFontColor(),this);
			view.setLayoutParams(params);
			layout.addView(view);
		}
	}
	
	private Runnable removeRun = new Runnable() {
		
		public void run() {
			setLayoutGone();
		}
	};
	private Handler myHandler = new Handler();
	
	/**
	 * Resetting position to 0 means an automatic hide restores the TB icon.
	 */
	public void scrollOut(){
		position=0;
		main.startAnimation(visible);
		
		myHandler.postDelayed(removeRun, SHOW_TIME);
	}
	
	private void setLayoutGone(){
		try {
			// Cancels a pending automatic hide so it cannot start a second slide-out after this
			// one.
			myHandler.removeCallbacks(removeRun);
		} catch (Exception e) {
			
		}
		
		invisible = animVisible(ANIM_TYPE_UN_VISITLE);
		main.startAnimation(invisible);
		invisible.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationEnd(Animation animation) {
				LogHelp.i("INVISIBLE onAnimationEnd");
				setVisibility(GONE);
				MyWindowManager.getInstance(context).dismissNavigationBar();
				LogHelp.i("animation end position: "+position);
				// A clicked item leaves the icon to its own action, which restores it itself when
				// it does nothing else.
				if (position==0) {
					MyWindowManager.getInstance(context).setVisibleTBIcon();
				}
			}
		});
	}
	
	/**
	 * Cancels the pending automatic hide and detaches the background drawable's callback;
	 * exceptions are ignored.
	 */
	public void ResourceDestory() {
		try {
			myHandler.removeCallbacks(removeRun);
			if (layout_bg != null) {
				layout_bg.setCallback(null);
			}

		} catch (Exception e) {

		}		
	}
	
	/**
	 * Called by an item on click; hides the bar at once instead of waiting for SHOW_TIME.
	 */
	public void change(int position) {
		this.position = position;
		type=2;
		setLayoutGone();
	}
	
	/**
	 * Returns the row's layout-params height, which controlInit sets to WRAP_CONTENT rather than a
	 * pixel size.
	 */
	public int getViewHeight(){
		return layout.getLayoutParams().height;
	}
	
	/**
	 * A configuration change always closes the bar and brings the TB icon back before the base
	 * class runs.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		MyWindowManager.getInstance(context).destoryNavigationBar();
		MyWindowManager.getInstance(context).setVisibleTBIcon();
		super.onConfigurationChanged(newConfig);
	}
}
