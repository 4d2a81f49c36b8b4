/*
 * Button click handler for dialogs that runs the JavaScript function named by the button's
 * callback inside the given WebView, calling it with no arguments.
 */
package com.cytalor.platform.dialog;

import android.content.DialogInterface;
import android.webkit.WebView;

import com.cytalor.platform.bean.ButtonInfo;

public class DialogClickListener implements DialogInterface.OnClickListener {

	private WebView web;
	private ButtonInfo buttonInfo;
	
	public DialogClickListener(WebView web, ButtonInfo buttonInfo) {
		this.web = web;
		this.buttonInfo = buttonInfo;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Buttons that ButtonInfo.isNoCallback flags load no script at all.
		if (!ButtonInfo.isNoCallback(buttonInfo)) {
			web.loadUrl("javascript: " + buttonInfo.button_callback + "()");
		}
	}
}
