/*
 * Exposes native actions to JavaScript running in a WebView. Most bridge methods log the call and
 * then post their work to the UI thread with runOnUiThread, because WebView calls them on a
 * background thread. The app id and device id getters instead return their values directly to the
 * page. The activity, WebView and source url are fixed at construction, and subclasses reach them
 * through protected getters. Login, register and guest upgrade all store the user JSON through
 * LoginUtil, finish the activity and send a status broadcast.
 */
package com.cytalor.platform.js;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.cytalor.platform.TabActivity;
import com.cytalor.platform.CytalorBaseActivity;
import com.cytalor.platform.bean.AlertInfo;
import com.cytalor.platform.bean.Frame;
import com.cytalor.platform.billing.ExitHandler;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.dialog.DialogCreater;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.view.WebViewTitleBar;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {

	private CytalorBaseActivity mActivity;
	private WebView mWebview;
	private String mSourceUrl;

	public JavaScriptInterface(CytalorBaseActivity activity, WebView webView,
			String sourceUrl) {
		LogHelp.i("initJavascriptInterface");
		this.mActivity = activity;
		this.mWebview = webView;
		this.mSourceUrl = sourceUrl;
	}

	/**
	 * Returns true when at least one activity resolves the intent. The share methods check this
	 * before startActivity and show an alert instead of throwing.
	 */
	private boolean checkIntentHasHandler(Intent intent) {
		List<ResolveInfo> list = mActivity.getPackageManager()
				.queryIntentActivities(intent, 0);
		if (list != null && list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	// Latest history entry that is not inline HTML, else the source url.
	private String checkUrl() {
		WebBackForwardList list = mWebview.copyBackForwardList();
		int size = list.getSize();
		String urlInLocal;
		if (size == 0) {
			urlInLocal = mSourceUrl;
		} else {
			urlInLocal = mSourceUrl;
			// Walks the history from newest to oldest. For example, a history of page1, page2 and
			// an inline page returns page2, while a history of only inline entries falls back to
			// mSourceUrl.
			for (int i = size - 1; i >= 0; i--) {
				if (!list.getItemAtIndex(i).getUrl().contains("data:text/html")) {
					urlInLocal = list.getItemAtIndex(i).getUrl();
					break;
				}
			}
		}
		return urlInLocal;
	}

	/**
	 * Empties the saved navigation JSON and releases the MyWindowManager instance. The guest
	 * upgrade path calls it before the new user info is stored.
	 */
	private void clearNavInfoAfterUpgrade() {
		PreferenceHelper.setNavJson(mActivity, "");
		MyWindowManager.getInstance(mActivity).release();
	}

	private void onUserLoginSuccess(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			LoginUtil.getInstance().onUserInfoIn(mActivity, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The activity finishes even when the JSON fails to parse, so a login or register call
		// always closes the page.
		mActivity.finish();
	}

	/**
	 * Shows a single neutral button, and the listener may be null, as the share methods pass. This
	 * must run on the UI thread.
	 */
	private void showAlert(String message, String title, String ok,
			DialogInterface.OnClickListener onClickListener) {
		new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
				.setNeutralButton(ok, onClickListener).show();
	}

	@JavascriptInterface
	public void clickOnAndroidForAlertDialog(final String content) {
		LogHelp.i("clickOnAndroidForAlertDialog: content: " + content);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAlertFromJs(content);
			}
		});

	}

	@JavascriptInterface
	public void clickOnAndroidForBackWebPage() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Does nothing when the WebView has no history. Otherwise the current entry is
				// compared with the home, account setting and payment log urls, each built through
				// Tools.Paramet, and back is swallowed on those pages.
				if (mWebview.canGoBack()) {
					WebBackForwardList list = mWebview.copyBackForwardList();
					String url = "";
					if (list.getSize() > 0) {
						url = list.getItemAtIndex(list.getCurrentIndex())
								.getUrl();
					}
					// An inline HTML page has no comparable url, so it is replaced by the latest
					// real url or by the source url.
					if (url.contains("data:text/html")) {
						url = checkUrl();
					}
					if (url.equals(Tools.Paramet(UrlManager.getWebHome(),
							mActivity))
							|| url.equals(Tools.Paramet(
									UrlManager.getWebAccountSetting(),
									mActivity))
							|| url.equals(Tools.Paramet(
									UrlManager.getWebPaymentLog(), mActivity))) {
					} else {
						LogHelp.i("clickOnAndroidForBackWebPage");
						mWebview.goBack();
					}

				}
			}
		});

	}

	@JavascriptInterface
	public void clickOnAndroidForCallBrowser(final String content) {
		LogHelp.i("clickOnAndroidForCallBrowser");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Uri uri = Uri.parse(content);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// An empty url, or one that no app can view, opens nothing.
				try {
					// Content that is not a usable url, or that no app can view, opens nothing.
					mActivity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForChangePassword(final String content) {
		LogHelp.i("clickOnAndroidForChangePassword");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(content);
					// The username is stored before the password key is read. If the password key
					// is missing, the username is saved alone and the password is left unchanged.
					LoginUtil.getInstance().setUserName(mActivity,
							jsonObject.getString("username"));
					LoginUtil.getInstance().setPassWord(mActivity,
							jsonObject.getString("password"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForClearTitle() {
		LogHelp.i("clickOnAndroidForClearTitle");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				WebViewTitleBar title = mActivity
						.findViewById(Constants.WEBVIEW_TITLE_BAR_ID);
				// The title bar id may be absent from the current layout, in which case the call
				// is a no-op.
				if (title != null) {
					title.clearOutsideFrame();
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForCloseView() {
		LogHelp.i("clickOnAndroidForCloseView");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The base version always finishes. The billing subclass overrides it to wait for
				// an in-flight purchase.
				mActivity.finish();
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForDismissLoading() {
		LogHelp.i("clickOnAndroidForDismissLoading");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismisLoading();
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForErrorMessage(final String message) {
		LogHelp.i("clickOnAndroidForMessage", message);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Tools.toastStr(mActivity, message);
			}
		});

	}

	@JavascriptInterface
	public void clickOnAndroidForExitAccount() {
		LogHelp.i("clickOnAndroidForExitAccount");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Logs out, then clears history so a later back press cannot return to signed-in
				// pages.
				LoginUtil.getInstance().clientLogout(mActivity);
				mWebview.clearHistory();
				mActivity.finish();

			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForExitApp() {
		LogHelp.i("clickOnAndroidForExitApp");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ExitHandler.getInstance().onDestory(mActivity);
			}
		});
	}

	@JavascriptInterface
	public String clickOnAndroidForGetAppId() {
		LogHelp.i("clickOnAndroidForGetAppId");
		// Returns synchronously on the bridge thread, so the page receives the value from its
		// call.
		return Tools.getAppId(mActivity);
	}

	@JavascriptInterface
	public String clickOnAndroidForGetDeviceId() {
		LogHelp.i("clickOnAndroidForGetDeviceId");
		return Tools.getDeviceID(mActivity);
	}

	@JavascriptInterface
	public void clickOnAndroidForGuestUpgraded(final String content) {
		LogHelp.i("clickOnAndroidForGuestUpgraded: " + content);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The navigation data is cleared first, then the user info is stored and the
				// activity finished, and the upgrade broadcast is sent last.
				clearNavInfoAfterUpgrade();
				onUserLoginSuccess(content);
				Tools.sendStatusBroadcast(mActivity, Constants.GUEST_UPGRADE);
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForLogin(final String content) {
		LogHelp.i("clickOnAndroidForLogin", content);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				onUserLoginSuccess(content);
				// Runs after onUserLoginSuccess so the uid read here belongs to the user who just
				// logged in.
				AppsFlyerLib.getInstance().setCustomerUserId(
						LoginUtil.getInstance().getUid(getActivity()));

				Tools.sendStatusBroadcast(mActivity, Constants.LOGIN_SUCCESS);
				// A second broadcast, whose action is prefixed with the package name, follows the
				// status broadcast.
				Intent intent = new Intent(mActivity.getPackageName()
						+ ".cytalor.action.LOGIN_SUCCESS");
				mActivity.sendBroadcast(intent);

			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForNewWebview(final String url) {
		LogHelp.i("clickOnAndroidForNewWebview");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The url opens in a new TabActivity, passed as the "url" extra.
				Intent intent = new Intent(mActivity, TabActivity.class);
				intent.putExtra("url", url);
				mActivity.startActivity(intent);
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForRegister(final String content) {
		LogHelp.i("clickOnAndroidForRegister", content);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				onUserLoginSuccess(content);
				Tools.sendStatusBroadcast(mActivity, Constants.REGISTER_SUCCESS);
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForReloadWebPage() {
		LogHelp.i("clickOnAndroidForReloadWebPage");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mWebview.reload();
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForSetTitle(final String title) {
		LogHelp.i("clickOnAndroidForSetTitle");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				WebViewTitleBar titleBar = mActivity
						.findViewById(Constants.WEBVIEW_TITLE_BAR_ID);
				if (titleBar != null) {
					// Malformed frame JSON is ignored and leaves the title bar unchanged.
					try {
						JSONObject obj = new JSONObject(title);
						Frame frame = new Frame(obj);
						titleBar.setFrameOutside(frame);
					} catch (Exception e) {
					}
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForShowLoading() {
		LogHelp.i("clickOnAndroidForShowLoading");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showLoading();
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForSuccessMessage(final String message) {
		LogHelp.i("clickOnAndroidForSuccessMessage", message);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Tools.toastStr(mActivity, message);
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidLogoutFailed() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidLogoutSuccess() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidShareMail(final String content) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Uri uri = Uri.parse("mailto:");
				// ACTION_SENDTO with a bare mailto uri lets the user choose the recipient. The
				// text goes in EXTRA_TEXT.
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra(Intent.EXTRA_TEXT, content);
				if (checkIntentHasHandler(intent)) {
					mActivity.startActivity(intent);
				} else {
					showAlert(
							LanguageUtil
									.getString(
											mActivity,
											LanguageUtil.STRING_ID.tb_do_not_support_email),
							LanguageUtil.getString(mActivity,
									LanguageUtil.STRING_ID.tb_failed_share),
							LanguageUtil.getString(mActivity,
									LanguageUtil.STRING_ID.tb_ok), null);
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidShareSms(final String content) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Uri uri = Uri.parse("smsto:");
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				// The message body goes in the "sms_body" extra, and no recipient is set.
				intent.putExtra("sms_body", content);
				if (checkIntentHasHandler(intent)) {
					mActivity.startActivity(intent);
				} else {
					showAlert(
							LanguageUtil
									.getString(
											mActivity,
											LanguageUtil.STRING_ID.tb_do_not_support_sms),
							LanguageUtil.getString(mActivity,
									LanguageUtil.STRING_ID.tb_failed_share),
							LanguageUtil.getString(mActivity,
									LanguageUtil.STRING_ID.tb_ok), null);
				}
			}
		});
	}

	protected void dismisLoading() {
		getActivity().dismissLoading();
	}

	protected CytalorBaseActivity getActivity() {
		return mActivity;
	}

	protected String getSourceUrl() {
		return mSourceUrl;
	}

	protected WebView getWebview() {
		return mWebview;
	}

	/**
	 * Not posted to the UI thread itself, so callers must already be on it, as
	 * clickOnAndroidForAlertDialog is. Any parse or build error is swallowed and no dialog
	 * appears.
	 */
	public void showAlertFromJs(final String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			AlertInfo alertInfo = new AlertInfo(jsonObject);
			DialogCreater.createAlertFromJs(mActivity, mWebview, alertInfo)
					.show();
		} catch (Exception e) {
		}
	}

	protected void showLoading() {
		getActivity().showLoading();
	}
}
