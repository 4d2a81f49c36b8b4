/*
 * One cell of the navigation bar: an icon loaded from the item's image URL and, for any position
 * other than 0, a text label below it. A click first reports the position to ItemChangeListener.
 * For positions other than 0 it then either opens an activity chosen by the item type or shows an
 * AlertDialog built from the item's buttons. Every dialog button or list entry goes through the
 * same type dispatch, and a missing URL falls back to setVisibleTBIcon. While pressed, the cell
 * shows a translucent black background.
 */
package com.cytalor.platform.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.TabActivity;
import com.cytalor.platform.bean.NavButtonInfo;
import com.cytalor.platform.bean.NavDialogInfo;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.manager.MyWindowManager;

import java.util.ArrayList;

public class NavigationItemView extends LinearLayout implements View.OnClickListener{
	/**
	 * Position 0 gets a larger icon, no label and a click that only notifies the listener.
	 */
	private int position;
	private String text;
	private Context context;
	private NavItemInfo itemInfo;
	/**
	 * Called on every click; the XML constructor leaves this and all other fields unset.
	 */
	private ItemChangeListener change;
	
	public interface ItemChangeListener{
		public void change(int position);
	}
	
	public NavigationItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NavigationItemView(Context context,NavItemInfo itemInfo,String fontColor,ItemChangeListener change) {
		super(context);
		this.context=context;
		this.text=itemInfo.getName();
		this.position=itemInfo.getPosition();
		this.change=change;
		this.itemInfo=itemInfo;
		setOrientation(VERTICAL);
		setWeightSum(1);
		setGravity(Gravity.CENTER);
		setOnClickListener(this);
		TextView textView=new TextView(context);
		BasicLazyLoadImageView image = new BasicLazyLoadImageView(context);
		LayoutParams params;
		// Position 0 icon is 35 dp, others 26 dp; both get a 5 dp top margin.
		if (position==0) {
			params=new LayoutParams(Tools.dip2px(context, 35), Tools.dip2px(context, 35));
		}else {
			params=new LayoutParams(Tools.dip2px(context, 26), Tools.dip2px(context, 26));
		}
		
		params.topMargin=Tools.dip2px(context, 5);
		image.requestDisplayURL(UrlManager.getFullUrl(itemInfo.getImageUrl()));
		image.setLayoutParams(params);
		addView(image);
		
		if (position!=0) {
			params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			params.topMargin=Tools.dip2px(context, 5);
			params.bottomMargin=Tools.dip2px(context, 5);
			textView.setLayoutParams(params);
			textView.setTextColor(Color.WHITE);
			textView.setText(text);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			textView.setGravity(Gravity.CENTER);
			// A parseable fontColor replaces the default white. Color.parseColor throws on a bad
			// string, and the white is then kept.
			if(!TextUtils.isEmpty(fontColor)){
				try {
					textView.setTextColor(Color.parseColor(fontColor));
				} catch (Exception e) {
				}
			}
			addView(textView);
		}
		
		setStateDrawable();
	}

	/**
	 * The listener is notified before any action, so the bar starts closing whatever the item
	 * does.
	 */
	public void onClick(View v) {
		change.change(position);
		if (position!=0) {
			NavDialogInfo dialog = itemInfo.getDialog();
			if(dialog==null){
				jumpByType(itemInfo.getType(), itemInfo.getWebUrl());
			}else{
				showDialog(dialog);
			}
		}
	}
	
	/**
	 * Returns null for a null list; otherwise the button titles in list order.
	 */
	private CharSequence[] buttonInfoToStrings(ArrayList<NavButtonInfo> buttons){
		if(buttons==null){
			return null;
		}
		CharSequence[] array = new CharSequence[buttons.size()];
		for (int i = 0; i < buttons.size(); i++) {
			array[i] = buttons.get(i).getButton_title();
		}
		return array;
	}
	
	private void showDialog(final NavDialogInfo dialogInfo){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Requires getButton() to be non-null; with zero buttons no dialog is shown.
		int buttonNum = dialogInfo.getButton().size();
		if(buttonNum==0){
			return;
		}
		// 1 button goes to neutral; 2 go to negative then positive; 3 go to negative, neutral and
		// positive. More than 3 become a list.
		switch (buttonNum) {
		case 1:
			NavButtonInfo navButtonInfo = dialogInfo.getButton().get(0);
			builder.setNeutralButton(navButtonInfo.getButton_title(), new NavDialogClickListener(navButtonInfo));
			builder.setMessage(dialogInfo.getMessage()).setTitle(dialogInfo.getTitle());
			break;
		case 2:
			NavButtonInfo navButtonInfo2 = dialogInfo.getButton().get(0);
			builder.setNegativeButton(navButtonInfo2.getButton_title(), new NavDialogClickListener(navButtonInfo2));
			NavButtonInfo navButtonInfo3 = dialogInfo.getButton().get(1);
			builder.setPositiveButton(navButtonInfo3.getButton_title(), new NavDialogClickListener(navButtonInfo3));
			builder.setMessage(dialogInfo.getMessage()).setTitle(dialogInfo.getTitle());
			break;
		case 3:
			NavButtonInfo navButtonInfo4 = dialogInfo.getButton().get(0);
			builder.setNegativeButton(navButtonInfo4.getButton_title(), new NavDialogClickListener(navButtonInfo4));
			NavButtonInfo navButtonInfo5 = dialogInfo.getButton().get(1);
			builder.setNeutralButton(navButtonInfo5.getButton_title(), new NavDialogClickListener(navButtonInfo5));
			NavButtonInfo navButtonInfo6 = dialogInfo.getButton().get(2);
			builder.setPositiveButton(navButtonInfo6.getButton_title(), new NavDialogClickListener(navButtonInfo6));
			builder.setMessage(dialogInfo.getMessage()).setTitle(dialogInfo.getTitle());
			break;
		default:
			if(buttonNum>3){
				builder.setItems(buttonInfoToStrings(dialogInfo.getButton()), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						NavButtonInfo navButtonInfo = dialogInfo.getButton().get(which);
						if(navButtonInfo==null||TextUtils.isEmpty(navButtonInfo.getButton_url())){
							//创建TB按钮
							MyWindowManager.getInstance(context).setVisibleTBIcon();
						}else {
							jumpByType(navButtonInfo.getType(),navButtonInfo.getButton_url());
						}
						
					}
				});
				// For a list the message is folded into the title and no separate message is set.
				builder.setTitle(dialogInfo.getTitle()+": "+dialogInfo.getMessage());
			}else{
				return;
			}
			break;
		}
		AlertDialog dialog = builder.create();
		// The dialog gets a system window type, TYPE_TOAST above KITKAT and TYPE_PHONE otherwise;
		// it is set before show().
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT){
			dialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_TOAST; 
		}else {
			dialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		
		dialog.show();
	}
	
	/**
	 * Binds one configured button to the shared action. A null button or empty URL restores the TB
	 * icon instead.
	 */
	private class NavDialogClickListener implements android.content.DialogInterface.OnClickListener {

		private NavButtonInfo buttonInfo;
		
		private NavDialogClickListener(NavButtonInfo buttonInfo) {
			this.buttonInfo = buttonInfo;
		}

		public void onClick(DialogInterface dialog, int which) {
			if(buttonInfo==null||TextUtils.isEmpty(buttonInfo.getButton_url())){
				//创建TB按钮
				MyWindowManager.getInstance(context).setVisibleTBIcon();
			}else {
				jumpByType(buttonInfo.getType(), buttonInfo.getButton_url());
			}
		}
	}
	
	/**
	 * Type "0" opens TabActivity and "2" opens PlatformMainActivity; "1" asks for logout and
	 * starts no activity; any other type only restores the TB icon. FLAG_ACTIVITY_NEW_TASK is
	 * needed when the context is not an activity.
	 */
	private void jumpByType(String type,String url){
		Intent intent = new Intent();
		// The url extra is added for every type, even those that end up starting no activity.
		intent.putExtra("url", UrlManager.getFullUrl(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if(NavItemInfo.NAV_ITEM_TYPE_WEB.equals(type)){
			//普通按钮
			intent.setClass(context, TabActivity.class);
		}else if(NavItemInfo.NAV_ITEM_TYPE_SMALL_WEB.equals(type)){
			//内部跳转
			intent.setClass(context, PlatformMainActivity.class);
		}else if(NavItemInfo.NAV_ITEM_TYPE_LOGOUT.equals(type)){
			//退出按钮
			showLogOutConfirm();
			return;
		}else{
			MyWindowManager.getInstance(context).setVisibleTBIcon();
			return;
		}
		context.startActivity(intent);
	}
	
	private void doLogout(){
		LoginUtil.getInstance().clientLogout(context);
	}
	
	/**
	 * YES logs the client out; NO restores the TB icon.
	 */
	private void showLogOutConfirm(){
		
		MyWindowManager.getInstance(context).showConfirmDialog(context, "Logout?", "YES", "NO", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				doLogout();
			}
		}, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				//创建TB按钮
				MyWindowManager.getInstance(context).setVisibleTBIcon();
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void setStateDrawable(){
		StateListDrawable stateBackground= new StateListDrawable();  
	    stateBackground.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x7F000000));  
	    stateBackground.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));  
	    setBackgroundDrawable(stateBackground);
	}
}
