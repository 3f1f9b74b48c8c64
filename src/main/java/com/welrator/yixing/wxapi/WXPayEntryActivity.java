/*
 * Receives WeChat's callback intent through the SDK, in onCreate or, when the activity is already
 * running, in onNewIntent. For a pay response it stores the error code in a static field on
 * PayActivity, shows a toast for any nonzero code, and closes.
 */
package com.welrator.yixing.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welrator.yixing.activity.PayActivity;
import com.welrator.yixing.constant.Constant;
import com.welrator.yixing.utils.ToastUtils;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat hands a payment's result to this activity; PayActivity reads it in onResume.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constant.APP_ID, false);
        // handleIntent dispatches the result to onReq or onResp on this object.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest callback.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any other response type leaves the activity open.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayActivity.PAY_RESLUT_CODE = resp.errCode;
            // Zero is success; every other code is reported as a failure.
            if (resp.errCode != 0) {
                ToastUtils.showToast(this, "微信支付失败");
            }
            finish();
        }
    }
}
