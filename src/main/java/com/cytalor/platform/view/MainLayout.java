package com.cytalor.platform.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.Tools;

/**
 * Root layout of the web screens. Holds the page's view (the work frame) and can show the
 * page-error text in its place.
 */
public class MainLayout extends RelativeLayout {

	private View workFrame;
	private TextView errorView;

	public MainLayout(Context context) {
		super(context);
	}

	public void addWorkFrame(View view) {
		workFrame = view;
		addView(view);
	}

	/**
	 * Hides the page and shows the page-error text centred in its place.
	 */
	public void showPageError() {
		if (workFrame != null) {
			workFrame.setVisibility(View.GONE);
		}
		if (errorView == null) {
			errorView = new TextView(getContext());
			int pad = Tools.dip2px(getContext(), 16);
			errorView.setPadding(pad, pad, pad, pad);
			errorView.setGravity(Gravity.CENTER);
			errorView.setTextColor(Color.DKGRAY);
			errorView.setBackgroundColor(Color.WHITE);
			errorView.setTextSize(16);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(errorView, params);
		}
		errorView.setText(LanguageUtil.getString(getContext(), LanguageUtil.STRING_ID.tb_web_error));
		errorView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hiding the layout (done when a new page starts loading) drops the page-error text and
	 * brings the page back.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.GONE && errorView != null) {
			errorView.setVisibility(View.GONE);
			if (workFrame != null) {
				workFrame.setVisibility(View.VISIBLE);
			}
		}
	}
}
