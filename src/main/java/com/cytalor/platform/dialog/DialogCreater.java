/*
 * Builds dialogs for the SDK. createAlertFromJs turns an AlertInfo into an AlertDialog whose
 * buttons run JavaScript callbacks in a WebView, and it picks the dialog form from the number of
 * buttons. The private helpers build three things: a rounded message layout with a divider,
 * tappable text buttons that dismiss their dialog before running a listener, and the title array
 * used by list-style dialogs. The view ids tie the layout rules together, because the divider is
 * placed below the view that carries ID_MSG_VIEW.
 */
package com.cytalor.platform.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytalor.platform.bean.AlertInfo;
import com.cytalor.platform.bean.ButtonInfo;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.drawable.DrawableCreater;

import java.util.ArrayList;

public class DialogCreater {

	/**
	 * Ids given to views so that RelativeLayout rules can position siblings against them;
	 * ID_MSG_VIEW is the anchor the divider is placed below.
	 */
	private static final int ID_MSG_VIEW = 0x2766;
	private static final int ID_VDIVIDER = 0x2710;
	private static final int ID_HDIVIDER = 0x271A;

	private DialogCreater() {
	}

	/**
	 * One button becomes a neutral button. Two become negative then positive. Three become
	 * negative, neutral and positive, in list order. More than three become a list of titles, with
	 * the message folded into the title. An empty list matches no branch, so the dialog gets no
	 * title, message or buttons.
	 */
	public static Dialog createAlertFromJs(Context context, final WebView web,
			final AlertInfo alertInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (alertInfo.buttons.size() == 1) {
			builder.setMessage(alertInfo.message);
			builder.setTitle(alertInfo.title);
			builder.setNeutralButton(alertInfo.buttons.get(0).button_title,
					new DialogClickListener(web, alertInfo.buttons.get(0)));
		}
		if (alertInfo.buttons.size() == 2) {
			builder.setMessage(alertInfo.message);
			builder.setTitle(alertInfo.title);
			builder.setNegativeButton(alertInfo.buttons.get(0).button_title,
					new DialogClickListener(web, alertInfo.buttons.get(0)));
			builder.setPositiveButton(alertInfo.buttons.get(1).button_title,
					new DialogClickListener(web, alertInfo.buttons.get(1)));
		}
		if (alertInfo.buttons.size() == 3) {
			builder.setMessage(alertInfo.message);
			builder.setTitle(alertInfo.title);
			builder.setNegativeButton(alertInfo.buttons.get(0).button_title,
					new DialogClickListener(web, alertInfo.buttons.get(0)));
			builder.setNeutralButton(alertInfo.buttons.get(1).button_title,
					new DialogClickListener(web, alertInfo.buttons.get(1)));
			builder.setPositiveButton(alertInfo.buttons.get(2).button_title,
					new DialogClickListener(web, alertInfo.buttons.get(2)));
		}
		if (alertInfo.buttons.size() > 3) {
			// A list dialog uses the message area for its items, so the message is joined into the
			// title; for example, title "Pay" and message "Choose" give "Pay: Choose".
			builder.setTitle(alertInfo.title + ": " + alertInfo.message);
			builder.setItems(DialogCreater.toCharSequences(alertInfo.buttons),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the tapped row index. It matches the buttons list because
							// toCharSequences built the items in the same order.
							ButtonInfo bi = alertInfo.buttons.get(which);
							if (!ButtonInfo.isNoCallback(bi)) {
								web.loadUrl("javascript: " + bi.button_callback
										+ "()");
							}
						}
					});
		}
		return builder.create();
	}

	/**
	 * Makes a centred text button. A tap first dismisses dialog and then forwards the tap to
	 * click, and each step runs only when its argument is non-null, so either may be null.
	 */
	private static TextView createButton(Context context, final Dialog dialog,
			int textId, final View.OnClickListener click) {
		TextView b = new TextView(context);
		b.setText(textId);
		b.setTextColor(0xff0000ff);
		b.setTextSize(16);
		b.setBackgroundColor(0xffffff);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (click != null) {
					click.onClick(v);
				}
			}
		});
		b.setGravity(Gravity.CENTER);
		return b;
	}

	/**
	 * Returns a RelativeLayout holding the message with 30dp top and bottom margins and 10dp side
	 * margins, plus a full-width 2dp divider that carries ID_HDIVIDER.
	 */
	private static RelativeLayout createCommonLayout(Context context,
			String message) {
		RelativeLayout r = new RelativeLayout(context);
		r.setBackgroundDrawable(DrawableCreater.createDialogBackground(context));

		TextView msg = new TextView(context);
		msg.setText(message);
		msg.setTextColor(0xff000000);
		msg.setTextSize(16);
		msg.setId(ID_MSG_VIEW);

		RelativeLayout.LayoutParams lp_msg = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp_msg.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp_msg.topMargin = Tools.dip2px(context, 30);
		lp_msg.bottomMargin = Tools.dip2px(context, 30);
		lp_msg.leftMargin = Tools.dip2px(context, 10);
		lp_msg.rightMargin = Tools.dip2px(context, 10);
		r.addView(msg, lp_msg);

		View hdivider = new View(context);
		hdivider.setBackgroundColor(0xffc8c8c8);
		hdivider.setId(ID_HDIVIDER);
		RelativeLayout.LayoutParams lp_horzi = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, Tools.dip2px(context, 2));
		// BELOW depends on the message view having ID_MSG_VIEW set earlier; without that id the
		// divider would not be placed under the message.
		lp_horzi.addRule(RelativeLayout.BELOW, ID_MSG_VIEW);
		r.addView(hdivider, lp_horzi);
		return r;
	}

	/**
	 * Copies each button title into an array, in list order, for AlertDialog items; a null list
	 * yields null.
	 */
	private static CharSequence[] toCharSequences(ArrayList<ButtonInfo> buttons) {
		if (buttons == null) {
			return null;
		}
		CharSequence[] target = new CharSequence[buttons.size()];
		for (int i = 0; i < buttons.size(); i++) {
			target[i] = buttons.get(i).button_title;
		}
		return target;
	}

}
