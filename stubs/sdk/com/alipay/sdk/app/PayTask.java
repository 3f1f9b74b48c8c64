/*
 * Stand-in for Alipay's payment SDK (a billing service, not rebuilt). pay answers Alipay's result
 * string for a cancelled payment (6001) unless a test's own call to setNextPaid made the next
 * payment succeed (9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static boolean nextPaid;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the next pay call succeeds.
     */
    public static synchronized void setNextPaid() {
        nextPaid = true;
    }

    public String pay(String orderInfo, boolean showLoading) {
        boolean paid;
        synchronized (PayTask.class) {
            paid = nextPaid;
            nextPaid = false;
        }
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
