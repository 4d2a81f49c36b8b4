/*
 * Runs in the background to fetch the navigation bar config from the server, falling back to
 * cached JSON when the request fails or the status is not 200. It stores a changed version code
 * and passes the result to the handler through a message. The handler shows the floating button
 * only when the SDK's isInMyApp check passes, the user is logged in, the stored permission flag is
 * set, and the run was not started with the initialize extra. It starts image preloading for every
 * navigation it receives.
 */
package com.cytalor.platform.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.HttpTools;
import com.cytalor.platform.manager.MyWindowManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NavService extends IntentService {

    private static final int MSG_UPDATE_NAV = 10086;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, the
     * main thread for services, so window calls here run there and not on the worker thread used
     * by onHandleIntent.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogHelp.i("NavService", "handleMessage");
            switch (msg.what) {
                case MSG_UPDATE_NAV:
                    Navigation navInfo = (Navigation) msg.obj;
                    // arg1 carries the isCreate flag set in showNavBar, 1 for an initialize run.
                    boolean isCreate = msg.arg1 == 1;

                    if (CytalorGameSDK.getInstance().isInMyApp(
                            NavService.this) && LoginUtil.getInstance().isLogin() && !isCreate && PreferenceHelper
                            .getIsPermissionGrandted(NavService.this)) {
                        LogHelp.i("createTBicon");
                        MyWindowManager.getInstance(getApplicationContext()).showTbButton(getApplicationContext(),
                                navInfo);
                        LogHelp.i("NavService", "show nav");
                    }
                    // Images are requested even when the button is not shown, so they are already
                    // loading when it appears later.
                    preDownloadImgs(navInfo);
                    break;
                default:
                    break;
            }
        }
    };

    public NavService() {
        super("NAV_SERVICE");
    }

    /**
     * Returns true only for a non-null navigation whose version code differs from the stored one;
     * for example, stored "3" and fetched "4" gives true.
     */
    private boolean checkNavigationNew(Navigation newNavigation) {
        return newNavigation == null ? false : !(newNavigation.getVersionCode().equals(PreferenceHelper.getVersionCode
                (this)));
    }

    /**
     * Posts the stored version code plus the common parameters added by Tools.appendParams; the
     * result is what HttpTools.httpPost returns, which parseToolsBarConfig treats as a failure
     * when null.
     */
    private JSONObject fetchToolsBarConfig() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("version_code", PreferenceHelper.getVersionCode(this));
        HashMap<String, String> postParams = Tools.appendParams(params, this);
        String navUrl = UrlManager.getNavNew();
        return HttpTools.httpPost(this, navUrl, postParams);
    }

    /**
     * Returns null when nothing is cached or the cached text is not valid JSON.
     */
    private Navigation fromCached() {

        String cacheNav = PreferenceHelper.getNavJson(this);
        if (TextUtils.isEmpty(cacheNav)) {
            return null;
        } else {
            try {
                return new Navigation(new JSONObject(cacheNav));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * On status 200 it saves the frame color, the navigation JSON and the title frame before
     * returning. A null response, any other status or any exception, such as a missing data node,
     * returns the cached navigation instead.
     */
    private Navigation parseToolsBarConfig(JSONObject jsonObject) {
        if (jsonObject == null) {
            return fromCached();
        }

        try {
            if (jsonObject.optInt("status") == 200) {
                JSONObject node = jsonObject.optJSONObject("data");
                PreferenceHelper.setWebViewFrameColor(this, node.optString("web_frame_color"));
                JSONObject navJson = node.optJSONObject("navigation");
                Navigation navInfo = new Navigation(navJson);
                PreferenceHelper.setNavJson(this, navJson.toString());
                PreferenceHelper.setTitleFrame(this, node.optJSONObject("frame").toString());
                return navInfo;
            }
        } catch (Exception e) {
            return fromCached();
        }
        return fromCached();
    }

    /**
     * Each image view is created only to start loading its URL and is never attached. The item
     * list is iterated without a null check, and null items are skipped.
     */
    private void preDownloadImgs(Navigation nav) {
        if (nav != null) {
            if (nav.getNavigationIcon() != null) {
                BasicLazyLoadImageView img = new BasicLazyLoadImageView(this);
                img.requestDisplayURL(UrlManager.getFullUrl(nav.getNavigationIcon().getPicUrl()));
            }

            if (nav.getNavigationBg() != null) {
                BasicLazyLoadImageView img = new BasicLazyLoadImageView(this);
                img.requestDisplayURL(UrlManager.getFullUrl(nav.getNavigationBg().getPicUrl()));
            }
            List<NavItemInfo> items = nav.getNavigation();
            for (NavItemInfo item : items) {
                if (item != null) {
                    BasicLazyLoadImageView img = new BasicLazyLoadImageView(this);
                    img.requestDisplayURL(UrlManager.getFullUrl(item.getImageUrl()));
                }
            }
        }
    }

    /**
     * Starts the service without the initialize extra, so this run counts as not creating and may
     * show the button.
     */
    public static void refereshNavgationBar(Context context) {
        Intent intent = new Intent(context, NavService.class);
        context.startService(intent);
    }


    /**
     * 刷新最新的导航条的配置
     */
    private void showNavBar(Navigation navigation, boolean isCreate) {
        // The message is bound to mHandler, so sendToTarget delivers it on the handler's thread.
        Message msg = mHandler.obtainMessage(MSG_UPDATE_NAV);
        msg.obj = navigation;
        msg.arg1 = isCreate ? 1 : 0;
        msg.sendToTarget();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent serviceIntent) {
        LogHelp.i("startDownloadPic");
        Navigation navigation = parseToolsBarConfig(fetchToolsBarConfig());
        // The version is saved whenever it changed, even when the navigation came from the cache.
        if (checkNavigationNew(navigation)) {
            PreferenceHelper.setVersionCode(this, navigation.getVersionCode());
        }
        boolean isCreate = serviceIntent.getBooleanExtra("initialize", false);
        // A null navigation means neither the server nor the cache gave a config, so no message is
        // sent.
        if (navigation != null) {
            showNavBar(navigation, isCreate);
        }
    }
}
