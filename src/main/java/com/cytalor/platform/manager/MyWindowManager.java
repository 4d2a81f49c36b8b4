/*
 * Keeps one shared controller that adds, moves and removes two floating overlay views through the
 * window service: a small button and a navigation bar as wide as the screen. It can also show
 * alert, confirm and progress dialogs with an overlay window type. Each view and its layout params
 * are built lazily on first show and kept in fields, so later shows reuse them. The destroy
 * methods drop both the view and its params, so the next show rebuilds them. Showing the bar first
 * removes the button, and the button is not shown while the bar is attached and visible.
 */
package com.cytalor.platform.manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.view.NavButtonView;
import com.cytalor.platform.view.NavigationView;

import java.lang.reflect.Field;

/**
 * 用于控制在屏幕上添加或移除各种视图
 */
public class MyWindowManager {

    /**
     * 导航条悬浮窗View的参数
     */
    private LayoutParams navViewParams;
    /**
     * 小悬浮窗View的实例
     */
    private NavButtonView tbIcon;

    /**
     * 可以滑出隐藏的那一条导航条
     */
    private NavigationView navView;
    /**
     * 用于在屏幕上添加或移除悬浮窗
     */
    private WindowManager windowManager;
    /**
     * 小悬浮窗显示位置
     */
    private LayoutParams tbParams;

    /**
     * Captured once in the constructor from the display metrics and not refreshed on rotation,
     * which is why the bar width code compares the two to pick the longer or shorter side.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    private ProgressDialog pd;
    private static MyWindowManager instance;

    /**
     * Reflects into the platform's internal dimen class to read the resource id of the status bar
     * height, then resolves it to pixels. Any exception is printed and the method returns 0.
     */
    public static int getStatusBarHeight(Context context) {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int resId = 0, statusBarHeight = 0;
        if (statusBarHeight == 0) {
            try {
                c = Class.forName("com.android.internal.R$dimen");
                obj = c.newInstance();
                field = c.getField("status_bar_height");
                resId = Integer.parseInt(field.get(obj).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(resId);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    /**
     * Double-checked lazy creation under the class lock; the context only matters on the first
     * call, and later calls ignore it until release clears the instance.
     */
    public static MyWindowManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MyWindowManager.class) {
                if (instance == null) {
                    instance = new MyWindowManager(context);
                }
            }
        }
        return instance;
    }

    private MyWindowManager(Context context) {
        // Takes the window service from the application context, so the singleton is bound to the
        // application rather than to whatever context the first caller passed.
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }


    /**
     * Does nothing if the bar already exists; existing params are kept, so a rebuilt view reuses
     * the previous layout until destoryNavigationBar clears them.
     */
    private void createNavItemView(Context context, Navigation navigation) {
        if (navView == null) {
            navView = new NavigationView(context, navigation);
            if (navViewParams == null) {
                navViewParams = new LayoutParams();
                // Above KitKat the overlay uses the toast window type, otherwise the phone type;
                // the button and the dialogs use the same rule.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    navViewParams.type = LayoutParams.TYPE_TOAST;
                } else {
                    navViewParams.type = LayoutParams.TYPE_PHONE;
                }
                navViewParams.format = PixelFormat.TRANSLUCENT;
                // 悬浮窗的行为，比如说不可聚焦
                navViewParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
                // 悬浮窗的开始位置，因为设置的是从左上角开始，所以屏幕左上角是原点，x和y是原点到图标的距离
                navViewParams.gravity = Gravity.LEFT | Gravity.TOP;
                // Picks the longer captured side in landscape and the shorter in portrait; for
                // example, captured 1080x1920 and now landscape gives width 1920.
                if (isIshor(context)) {
                    navViewParams.width = screenWidth > screenHeight ? screenWidth
                            : screenHeight;
                } else {
                    navViewParams.width = screenWidth < screenHeight ? screenWidth
                            : screenHeight;
                }
                navViewParams.height = navView.getViewHeight();
                navViewParams.x = 0;
                navViewParams.y = 0;
            }
        }
    }

    /**
     * Builds a new button view on every call with a non-null navigation, replacing the tbIcon
     * reference, while existing params and therefore position are kept; a null navigation leaves
     * tbIcon unchanged.
     */
    private void createTBIcon(Context context, Navigation navigation) {

        if (navigation != null) {

            tbIcon = new NavButtonView(context, navigation);
            if (tbParams == null) {
                tbParams = new LayoutParams();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    tbParams.type = LayoutParams.TYPE_TOAST;
                } else {
                    tbParams.type = LayoutParams.TYPE_PHONE;
                }
                tbParams.format = PixelFormat.TRANSLUCENT;
                // 悬浮窗的行为，比如说不可聚焦
                tbParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
                // 悬浮窗的开始位置，因为设置的是从左上角开始，所以屏幕左上角是原点，x和y是原点到图标的距离
                tbParams.gravity = Gravity.LEFT | Gravity.TOP;
                tbParams.width = tbIcon.getViewWidth();
                tbParams.height = tbIcon.getViewHeight();
                tbParams.x = 0;
                // Starts at the left edge a third of the way down, lifted by the status bar; with
                // height 1920 and a 72 px bar, y = 640 - 72 = 568.
                tbParams.y = screenHeight / 3 - getStatusBarHeight(context);
            }
            tbIcon.setParams(tbParams);
        }
    }

    /**
     * True only for landscape; portrait or an undefined orientation gives false.
     */
    public static boolean isIshor(Context context) {
        int ori = context.getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        return false;
    }

    public void destoryAllViews() {
        destoryTbButton();

        destoryNavigationBar();

    }

    /**
     * Removes the view from the window before freeing its resources, then clears the params so the
     * next show recreates them from scratch.
     */
    public void destoryNavigationBar() {
        dismissNavigationBar();
        if (navView != null) {
            navView.ResourceDestory();
            navView = null;
            navViewParams = null;
        }
    }

    public void destoryTbButton() {
        dismisTbButton();
        if (tbIcon != null) {
            tbIcon.ResourceDestory();
            tbIcon = null;
            tbParams = null;
        }
    }

    /**
     * Any exception, for example when the button was never created or is not attached, is
     * swallowed, so the call is a no-op in that case.
     */
    public void dismisTbButton() {
        try {
            windowManager.removeView(tbIcon);
            tbIcon.setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    /**
     * Only the dialog from the latest showLoadingView call is dismissed, and pd keeps its
     * reference afterwards.
     */
    public void dismissLoadingView() {
        LogHelp.i("dismissLoadingView");
        if (pd != null) {
            LogHelp.i("dismissLoadingView ProgressDialog is not null");
            pd.dismiss();
        }
    }

    public void dismissNavigationBar() {
        try {
            windowManager.removeView(navView);
            navView.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    public NavButtonView getNavBtnView() {
        return tbIcon;
    }

    /**
     * Hides both overlays but keeps the views and params, unlike destoryAllViews, so the next show
     * reuses them.
     */
    public void invisibleNavigationbar() {
        dismisTbButton();
        dismissNavigationBar();
    }


    /**
     * Runs under the same class lock getInstance uses for creation; teardown errors are ignored so
     * the instance is cleared in every case.
     */
    public void release() {
        synchronized (MyWindowManager.class) {
            try {
                destoryAllViews();
            } catch (Exception e) {
            }
            instance = null;
        }

    }

    public void setVisibleTBIcon() {
        if (tbIcon != null) {
            tbIcon.setVisibility(View.VISIBLE);
            tbIcon.setNavBtnViewBackground();
            // A button docked on the right (x > 0) is snapped to the current display width, so it
            // stays on the right edge after a rotation; tbParams is set whenever tbIcon exists.
            if (tbParams.x > 0) {
                tbParams.x = tbIcon.getContext().getResources()
                        .getDisplayMetrics().widthPixels;
            }
            if (tbIcon.getParent() == null)
                windowManager.addView(tbIcon, tbParams);
            else {
                windowManager.updateViewLayout(tbIcon, tbParams);
            }
        }
    }

    public void showAlertDialog(Context context, String msg, String titleString) {
        AlertDialog alert = new AlertDialog.Builder(context).setTitle(titleString).setMessage(msg).create();
        // The phone window type lets the dialog show from a non-activity context, above other
        // windows.
        alert.getWindow().setType(LayoutParams.TYPE_PHONE);
        alert.show();
    }

    public void showConfirmDialog(Context context, String msg, String sureText, String cancelText, DialogInterface.OnClickListener sureListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(context).setTitle("Cytalor").setMessage(msg)
                .setNegativeButton(cancelText, cancelListener).setPositiveButton(sureText, sureListener).create();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            alert.getWindow().setType(LayoutParams.TYPE_TOAST);
        } else {
            alert.getWindow().setType(LayoutParams.TYPE_PHONE);
        }
        alert.show();
    }


    public void showLoadingView(Context context, String msg) {
        // Each call creates a new dialog and overwrites pd, so an earlier dialog that is still
        // showing can no longer be dismissed through dismissLoadingView.
        pd = new ProgressDialog(context);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(msg);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            pd.getWindow().setType(LayoutParams.TYPE_TOAST);
        } else {
            pd.getWindow().setType(LayoutParams.TYPE_PHONE);
        }
        pd.show();
    }

    /**
     * 显示导航条
     */
    public void showNavigationBar(Context context, Navigation navInfo) {
        // The button is removed first so the button and the bar are never attached together.
        dismisTbButton();
        if (navView == null)
            createNavItemView(context, navInfo);
        navView.setVisibility(View.VISIBLE);
        if (navView.getParent() == null) {
            // On each attach the width is reset to the current display width, overriding the
            // orientation-based width chosen in createNavItemView.
            navViewParams.width = context.getResources()
                    .getDisplayMetrics().widthPixels;
            windowManager.addView(navView, navViewParams);
        }
        navView.scrollOut();
    }


    /**
     * 显示一个小悬浮窗
     */
    public void showTbButton(Context context, Navigation navInfo) {
        // The button is shown only when the bar is absent, detached or not visible.
        if (navView == null || navView.getParent() == null || navView.getVisibility() != View.VISIBLE) {
            if (tbIcon == null)
                createTBIcon(context, navInfo);
            else {
                // An existing button docked on the right is moved to the current right edge before
                // it is re-added or updated.
                if (tbParams.x > 0) {
                    tbParams.x = tbIcon.getContext().getResources()
                            .getDisplayMetrics().widthPixels;
                }
            }
            // With a null navigation and no button yet there is nothing to show.
            if (tbIcon == null) {
                return;
            }
            if (tbIcon.getParent() == null) {
                windowManager.addView(tbIcon, tbParams);
            } else {
                windowManager.updateViewLayout(tbIcon, tbParams);
            }
            tbIcon.setVisibility(View.VISIBLE);
        }
    }


    /**
     * True places the button at x equal to the display width, on the right edge; false places it
     * at the left edge. The window layout is updated immediately.
     */
    public void updateNavBtnView(boolean isRight) {
        if (tbIcon != null) {
            if (isRight) {
                tbParams.x = tbIcon.getContext().getResources()
                        .getDisplayMetrics().widthPixels;
            } else {
                tbParams.x = 0;
            }

            windowManager.updateViewLayout(tbIcon, tbParams);
        }
    }
}
