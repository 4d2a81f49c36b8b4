package com.cytalor.platform;

import android.app.Activity;
import android.app.Dialog;

import com.cytalor.platform.comm.Tools;

/**
 * Base of the platform's web screens. The pages' JavaScript shows and hides a loading dialog
 * through showLoading and dismissLoading.
 */
public class CytalorBaseActivity extends Activity {

	private Dialog loadingDialog;

	/**
	 * Shows the loading dialog unless one is already showing.
	 */
	public void showLoading() {
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			loadingDialog = Tools.LoadingDialog(this);
		}
	}

	public void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
}
