/*
 * Runs one Google Play purchase for a product and reports the outcome. Each constructor calls
 * billingUtils.pay with this object as the listener, so the result arrives in billingResult. On
 * success a loading dialog is shown and the purchase is posted with the order id via
 * PostPaymentTask; that task's callback broadcasts SUCCESS, dismisses the dialog and notifies the
 * handler. On failure GetPayTypeTask is started, FAIL is broadcast and the handler is notified.
 * The handler can come from the constructor or setOnPaySuccessHandler.
 */
package com.cytalor.platform.billing;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.billing.BillingListener;
import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.http.GetPayTypeTask;
import com.cytalor.platform.http.PostPaymentTask;

public class GoogleWalletPay implements BillingListener {

    private Context context;
    private String productId;
    private String orderId;
    private Dialog dialog;
    private OnPayFinishHandler handler;


    /**
     * Starts the purchase with no handler; one set later with setOnPaySuccessHandler is used only
     * if it is set before the result arrives.
     */
    public GoogleWalletPay(Context context, BillingUtils billingUtils,
                           String productId, String orderId) {
        this.context = context;
        this.productId = productId;
        this.orderId = orderId;
        billingUtils.pay(productId, this);
    }

    public GoogleWalletPay(Context context, BillingUtils billingUtils,
                           String productId, String orderId, OnPayFinishHandler handler) {
        this.context = context;
        this.productId = productId;
        this.orderId = orderId;
        this.handler = handler;
        // The handler is assigned before pay runs, so even a result delivered during this call can
        // reach it.
        billingUtils.pay(productId, this);
    }


    @Override
    public void billingResult(Purchase purchase, IabResult result) {
        // Only product_id is filled in; the same object goes into the broadcast on both branches.
        final BillingResult ret = new BillingResult();
        ret.product_id = productId;
        Log.d("AndroidTest", "googleWalletPay get result");
        if(result.isSuccess()){
            Log.d("AndroidTest", "googleWalletPay success");
            dialog = Tools.LoadingDialog(context);
            new PostPaymentTask(context, new PostPaymentTask.OnPostListener() {

                @Override
                public void onPostResult(Purchase purchase, IabResult iabResult) {
                    LogHelp.i("billingResult", iabResult.toString());
                    // The broadcast uses the Purchase and IabResult handed back by
                    // PostPaymentTask, not the ones given to billingResult.
                    Tools.sendBillingBroadcast(context, "google_pay", purchase,
                            iabResult, BillingStatus.SUCCESS.getStatus(), ret);
                    if(null != dialog) {
                        dialog.dismiss();
                    }
                    if(null != handler) {
                        handler.onPayFinish();
                    }
                }
            }, purchase, orderId).execute();
        }else{
            Log.d("AndroidTest", "googleWalletPay failed");
            LogHelp.i("billingResult", result.toString());
            // purchase may be null on failure; an empty string is then sent in place of its order
            // id.
            new GetPayTypeTask(context, orderId, purchase==null?"":purchase.getOrderId(),
                    result==null?"":result.toString()).execute();
            Tools.sendBillingBroadcast(context, "google_pay", purchase, result,
                    BillingStatus.FAIL.getStatus(), ret);
            if(null != handler) {
                handler.onPayFinish();
            }
        }

    }

    /**
     * Despite the name, the handler is called after failures as well as successes.
     */
    public void setOnPaySuccessHandler(OnPayFinishHandler handler) {
        this.handler = handler;
    }

    /**
     * Called once per billingResult call, after the broadcast; on success only after the payment
     * post finishes.
     */
    public interface OnPayFinishHandler{
        public void onPayFinish();
    }
}
