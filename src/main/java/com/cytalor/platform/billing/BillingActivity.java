/*
 * Shows a billing web page in a WebView under a title bar and a pull-to-refresh wrapper. onCreate
 * builds the layout and reads the "pay_id" extra to choose single-pay mode. It then calls
 * initView, which configures the WebView, registers the "CytalorPfJs" JavaScript bridge and POSTs
 * the app's parameters to either the payment-list or the select-pay URL. That URL is kept as
 * mainUrl. The pull-to-refresh callback relod re-posts those parameters when the start page is
 * shown, and otherwise reloads, skipping past inline HTML entries. The web-client callbacks only
 * drive the refresh indicator, and onActivityResult hands request 10001 to the billing helper.
 */
package com.cytalor.platform.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.CytalorBaseActivity;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.MyWebViewClient;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.js.BillingJavaScriptInterface;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.view.PullToRefreshWebView;
import com.cytalor.platform.view.WebViewTitleBar;

@SuppressLint("NewApi")
public class BillingActivity extends CytalorBaseActivity
        implements MyWebViewClient.WebViewClientListener, PullToRefreshWebView.ReLoadListener{

    private RelativeLayout mainLayout;
    private WebViewTitleBar titleBar;
    private WebView webView;
    private PullToRefreshWebView mPullRefreshWebView;
    private BillingJavaScriptInterface js;
    private Context context;
    private WebBackForwardList mWebBackForwardList;
    /**
     * Form body built once in initView; relod re-sends exactly this string whenever it returns to
     * the start page, so it must stay set for the activity's lifetime.
     */
    private String params;
    /**
     * Copied from the intent's "pay_id" extra in onCreate; a non-empty value switches the activity
     * into single-pay mode and is appended to the posted parameters.
     */
    private String pay_id;

    private BillingUtils billingUtils;

    /**
     * Selects the start URL (select-pay when true, payment list when false) in both initView and
     * relod, so the two methods always agree on which page is the start page.
     */
    private boolean isSinglePay;
    /**
     * Set to true when an activity result with request code 10001 arrives.
     */
    private boolean isBilling;
    private boolean hasAddJS;

    /**
     * Start URL as produced by Tools.Paramet; checkUrl falls back to it when every history entry
     * is inline HTML.
     */
    private String mainUrl;

    /**
     * Passed to the title bar; it closes the activity at once instead of stepping back through web
     * history as onBackPressed does.
     */
    private View.OnClickListener backClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Returns the newest history entry that is not an inline HTML page, or the main URL if there is none.
     */
    private String checkUrl() {
        mWebBackForwardList = webView.copyBackForwardList();
        int historySize = mWebBackForwardList.getSize();
        if (historySize != 0) {
            // Scans from the end of the list, not from the current index, so forward entries are
            // checked first. Example: history [list page, page A, data:text/html...] gives size 3;
            // index 2 is skipped and page A's URL is returned.
            for (int i = historySize - 1; i >= 0; i--) {
                if (!mWebBackForwardList.getItemAtIndex(i).getUrl()
                        .contains("data:text/html")) {
                    return mWebBackForwardList.getItemAtIndex(i).getUrl();
                }
            }
        }
        return mainUrl;
    }

    /**
     * Expects webView, context, pay_id and isSinglePay to be set already, which onCreate does
     * before calling it.
     */
    private void initView() {
        billingUtils = new BillingUtils(this);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        webView.setWebViewClient(new MyWebViewClient(this, this));
        // hasAddJS keeps "CytalorPfJs" from being registered twice if initView runs again.
        if (!hasAddJS) {
            js = new BillingJavaScriptInterface(this, webView, mainUrl, billingUtils);
            webView.addJavascriptInterface(js, "CytalorPfJs");
            hasAddJS = true;
        }

        // The branches differ only in the endpoint and the extra pay_id pair; values are
        // concatenated as is, and the body is the string's bytes in the platform default charset.
        if (!isSinglePay) {
            params = "os_type=android&app_id=" + Tools.getAppId(context)
                    + "&back_url=" + CytalorGameSDK.getInstance().getGameServer(this);

            webView.postUrl(Tools.Paramet(UrlManager.getWebPaymentList(), context), params.getBytes());
            // relod compares the current URL with this same Tools.Paramet result, so both must
            // build the URL the same way.
            mainUrl = Tools.Paramet(UrlManager.getWebPaymentList(), context);
        } else {
            params = "os_type=android&app_id=" + Tools.getAppId(context)
                    + "&back_url=" + CytalorGameSDK.getInstance().getGameServer(this)
                    + "&pay_id=" + pay_id;
            webView.postUrl(Tools.Paramet(UrlManager.getWebSelectPay(), context), params.getBytes());
            mainUrl = Tools.Paramet(UrlManager.getWebSelectPay(), context);
        }
        LogHelp.i("params", params);
    }

    @Override
    public void complete() {
        mPullRefreshWebView.onRefreshComplete();
    }

    @Override
    public void urlLoading(WebView view, String url) {

    }

    /**
     * end and error both stop the refresh indicator, so a failed load does not leave it spinning.
     */
    @Override
    public void end(WebView view, String url) {
        mPullRefreshWebView.onRefreshComplete();
    }

    @Override
    public void error(WebView view, int errorCode, String description,
                      String failingUrl) {
        mPullRefreshWebView.onRefreshComplete();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only request code 10001 goes to the IabHelper; every result still reaches the base
        // class.
        if (requestCode == 10001) {
            isBilling = true;
            billingUtils.IabHelper().
                    handleActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Web history is consumed before the activity closes; any exception from the WebView falls
        // back to the normal back behaviour.
        try{
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }catch(Exception ex){
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        // The navigation bar is hidden here and again in onResume, since returning to the activity
        // can bring it back.
        MyWindowManager.getInstance(this).invisibleNavigationbar();
        mainLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        mainLayout.setLayoutParams(mainLayoutParams);

        titleBar = new WebViewTitleBar(this, backClick);
        RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                Tools.dip2px(this, 60.0F));
        // The WebView's BELOW rule refers to the same id, so both must change together.
        titleBar.setId(Constants.WEBVIEW_TITLE_BAR_ID);
        mainLayout.addView(titleBar, titleBarParams);

        // The WebView area fills the rest of the screen below the 60dp title bar.
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        webViewParams.addRule(RelativeLayout.BELOW, Constants.WEBVIEW_TITLE_BAR_ID);
        mPullRefreshWebView = new PullToRefreshWebView(this, this);
        mPullRefreshWebView.setModeNone();
        mPullRefreshWebView.setPullToRefreshLabel(LanguageUtil.
                getString(context, LanguageUtil.STRING_ID.tb_pull_loading));
        mPullRefreshWebView.setLayoutParams(webViewParams);
        // webView is the child owned by the pull-to-refresh view; all loading goes through it.
        webView = mPullRefreshWebView.getRefreshableView();

        mainLayout.addView(mPullRefreshWebView);
        mainLayout.setBackgroundColor(Color.WHITE);
        setContentView(mainLayout);

        pay_id = getIntent().getStringExtra("pay_id");
        // A null or empty extra leaves isSinglePay false, so the payment list is shown.
        if(!TextUtils.isEmpty(pay_id)){
            isSinglePay = true;
        }
        // Runs last because it needs webView, context and isSinglePay from the steps above.
        initView();
    }

    @Override
    protected void onDestroy() {
        // Views are removed before destroy(), because Android requires a WebView to be detached
        // from the view hierarchy before it is destroyed.
        mainLayout.removeAllViews();
        webView.clearHistory();
        webView.clearCache(true);
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        MyWindowManager.getInstance(this).invisibleNavigationbar();
        // The orientation saved in PreferenceHelper is re-applied on each resume, but only when it
        // differs from the current request.
        int orientation = getRequestedOrientation();
        int savedOrientation = PreferenceHelper.getScreenOrientation(this);
        if (orientation != savedOrientation) {
            setRequestedOrientation(savedOrientation);
        }
        super.onResume();
    }

    @Override
    public void start(WebView view, String url, Bitmap favicon) {
        mPullRefreshWebView.setRefreshing();
    }

    @Override
    public void relod() {
        // With an empty history, currentUrl stays an empty string, which is never treated as
        // inline HTML.
        String currentUrl = "";
        mWebBackForwardList = webView.copyBackForwardList();
        if (mWebBackForwardList.getSize() > 0) {
            currentUrl = mWebBackForwardList.getItemAtIndex(
                    mWebBackForwardList.getCurrentIndex()).getUrl();

        }
        if (!isSinglePay) {
            if (currentUrl.contains("data:text/html")) {
                String url = checkUrl();
                if (url.equals(Tools.Paramet(UrlManager.getWebPaymentList(), context))) {
                    webView.postUrl(Tools.Paramet(UrlManager.getWebPaymentList(), context),
                            params.getBytes());
                } else {
                    webView.loadUrl(url);
                }
            } else {
                if (currentUrl.equals(Tools.Paramet(UrlManager.getWebPaymentList(), context))) {
                    webView.postUrl(Tools.Paramet(UrlManager.getWebPaymentList(), context),
                            params.getBytes());
                } else {
                    webView.reload();
                }
            }
        } else {
            if (currentUrl.contains("data:text/html")) {
                String url = checkUrl();
                if (url.equals(Tools.Paramet(UrlManager.getWebSelectPay(), context))) {
                    webView.postUrl(Tools.Paramet(UrlManager.getWebSelectPay(), context),
                            params.getBytes());
                } else {
                    webView.loadUrl(url);
                }
            } else {
                if (currentUrl.equals(Tools.Paramet(UrlManager.getWebSelectPay(), context))) {
                    webView.postUrl(Tools.Paramet(UrlManager.getWebSelectPay(), context),
                            params.getBytes());
                } else {
                    webView.reload();
                }
            }
        }
    }

}
