/*
 * Lets the user top up a card by picking one of six fixed sums and WeChat or Alipay, then runs a
 * chain of server calls. initView reads the card, terminal and balance from the Intent and
 * disables sums that would pass a 1000 cap, while onViewClicked stores the chosen sum and pay
 * method in fields. Pressing pay runs getTimes, then createOrder, then payOrder; each starts the
 * next only on status "0" and hides the progress dialog on any other outcome. payOrder hands the
 * server reply to AlipayTask or WXpayTask. Success leads to RechargeActivity either from
 * AlipayTask or from onResume through the static PAY_RESLUT_CODE.
 */
package com.welrator.yixing.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alipay.sdk.app.PayTask;
import com.welrator.yixing.R;
import com.welrator.yixing.base.BaseActivity;
import com.welrator.yixing.constant.IP;
import com.welrator.yixing.model.CommonBackJson;
import com.welrator.yixing.model.OrderInfo;
import com.welrator.yixing.model.PayResult;
import com.welrator.yixing.model.WXRespond;
import com.welrator.yixing.utils.CommUtils;
import com.welrator.yixing.utils.HttpUtil;
import com.welrator.yixing.utils.SharedUtils;
import com.welrator.yixing.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付
 **/

public class PayActivity extends BaseActivity {
    @BindView(R.id.check_wechat)
    CheckBox checkWechat;
    @BindView(R.id.check_alipay)
    CheckBox checkAlipay;
    @BindView(R.id.sum_10)
    CheckedTextView sum10;
    @BindView(R.id.sum_30)
    CheckedTextView sum30;
    @BindView(R.id.sum_50)
    CheckedTextView sum50;
    @BindView(R.id.sum_100)
    CheckedTextView sum100;
    @BindView(R.id.sum_200)
    CheckedTextView sum200;
    @BindView(R.id.sum_300)
    CheckedTextView sum300;
    @BindView(R.id.tv_can_recharge_num)
    TextView tvCanRechargeNum;
    /**
     * Shared by all instances; onResume treats 0 as a finished payment and sets it back to -1
     * after acting on it.
     */
    public static int PAY_RESLUT_CODE = -1;
    private IWXAPI api;
    private String cardId;
    /**
     * Current card balance in yuan, set in initView from the balance extra; it stays 0 when the
     * extra is missing, so the full 1000 counts as rechargeable.
     */
    protected double amount;
    /**
     * Holds a decimal string that createOrder parses later; it is null until changeTextByIndex
     * runs.
     */
    private String chooseSum;//选择的充值金额
    private String terminalId;
    protected int payStyle = 2;//1 支付宝  2微信
    /**
     * Sum options in button order; changeTextByIndex and setBtnClickFalse both take an index into
     * this list.
     */
    protected ArrayList<CheckedTextView> textViews = new ArrayList<>();

    @Override
    protected void bindContentView() {
        setContentView(R.layout.activity_pay);
    }

    @Override
    protected void initView() {
        tvToolbarTitle.setText(R.string.str_pay);
        // Both extras are used later: cardId unchanged in getTimes and createOrder, and terminalId
        // in createOrder after its colons are stripped.
        cardId = getIntent().getStringExtra("cardId");
        terminalId = getIntent().getStringExtra("terminalId");
        String balance = getIntent().getStringExtra("balance");
        if (!TextUtils.isEmpty(balance)) {
            // The extra is in cents: "95000" gives 950.0, which leaves 50.00 shown as rechargeable
            // under the 1000 cap.
            amount = Integer.parseInt(balance) * 0.01;
            tvCanRechargeNum.setText(String.format(getString(R.string.str_can_pay_num), CommUtils.formatFloat(1000 - amount)));
        }
        textViews.add(sum10);
        textViews.add(sum30);
        textViews.add(sum50);
        textViews.add(sum100);
        textViews.add(sum200);
        textViews.add(sum300);
        // The smallest sum is preselected only when at least 50 can still be added; otherwise
        // nothing is checked and chooseSum stays null.
        if (1000 - amount >= 50) {
             changeTextByIndex(0);
        }

        // Disables from the first sum that no longer fits. With 50 left, the 50..100 branch calls
        // setBtnClickFalse(3), so 100, 200 and 300 become unchecked and unclickable while 10, 30
        // and 50 stay usable. With 300 or more left no branch matches and all six stay enabled.
        if (1000 - amount < 10) {
            setBtnClickFalse(0);
        } else if ((1000 - amount) >= 10 && (1000 - amount) < 30) {
            setBtnClickFalse(1);
        } else if ((1000 - amount) >= 30 && (1000 - amount) < 50) {
            setBtnClickFalse(2);
        } else if ((1000 - amount) >= 50 && (1000 - amount) < 100) {
            setBtnClickFalse(3);
        } else if ((1000 - amount) >= 100 && (1000 - amount) < 200) {
            setBtnClickFalse(4);
        } else if ((1000 - amount) >= 200 && (1000 - amount) < 300) {
            setBtnClickFalse(5);
        }


    }

    @Override
    protected void initData() {
        imgToolbarLeft.setImageResource(R.mipmap.ic_back_white);
        // The api is created and registered here so that WXpayTask can send its PayReq through it;
        // when api is null the task returns without sending anything.
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", false);
        api.registerApp("WECHAT_APP_ID_PLACEHOLDER");
    }


    /**
     * Checks only the option at index and unchecks all the others, then stores the matching sum as
     * a string. An index outside 0..5 unchecks every option and leaves chooseSum unchanged.
     */
    protected void changeTextByIndex(int index) {
        for (int i = 0; i < textViews.size(); i++) {
            if (index == i) {
                textViews.get(i).setChecked(true);
            } else {
                textViews.get(i).setChecked(false);
            }
        }
        if (index == 0) {
            chooseSum = "10.0";
        } else if (index == 1) {
            chooseSum = "30.0";
        } else if (index == 2) {
            chooseSum = "50.0";
        } else if (index == 3) {
            chooseSum = "100.0";
        } else if (index == 4) {
            chooseSum = "200.0";
        } else if (index == 5) {
            chooseSum = "300.0";
        }
    }

    /**
     * Unchecks every option from start to the end of the list and makes it unclickable; options
     * before start are left as they are.
     */
    private void setBtnClickFalse(int start) {
        for (int i = start; i < textViews.size(); i++) {
            textViews.get(i).setChecked(false);
            textViews.get(i).setClickable(false);
        }
    }

    /**
     * One handler serves every click target. The two pay method boxes act as a radio pair, keeping
     * the other box unchecked and setting payStyle. Sum buttons select by list index, and the pay
     * button shows the dialog before starting the request chain.
     */
    @OnClick({R.id.check_wechat, R.id.check_alipay, R.id.sum_10, R.id.sum_30, R.id.sum_50, R.id.sum_100, R.id.sum_200, R.id.sum_300, R.id.btn_pay, R.id.img_toolbar_left})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_toolbar_left:
                finish();//返回
                break;
            case R.id.check_wechat:
                checkWechat.setChecked(true);
                checkAlipay.setChecked(false);
                payStyle = 2;
                break;
            case R.id.check_alipay:
                checkWechat.setChecked(false);
                checkAlipay.setChecked(true);
                payStyle = 1;
                break;
            case R.id.sum_10:

                changeTextByIndex(0);
                break;
            case R.id.sum_30:
                changeTextByIndex(1);
                break;
            case R.id.sum_50:
                changeTextByIndex(2);
                break;
            case R.id.sum_100:
                changeTextByIndex(3);
                break;
            case R.id.sum_200:
                changeTextByIndex(4);
                break;
            case R.id.sum_300:
                changeTextByIndex(5);
                break;
            case R.id.btn_pay:
                showDialog("");
                getTimes();
                break;
        }
    }

    /**
     * 获取金额充值次数
     */
    private void getTimes() {
        // Only the card id is sent, and only the reply's status is read. The dialog stays up on
        // status "0" because createOrder carries the flow on.
        Map<String, Object> map = new HashMap<>();

        map.put("cardId", cardId);
        HttpUtil.post(map, IP.GET_TIMES, new HttpUtil.SuccessCallback() {
            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                CommonBackJson<String> backJson = gson.fromJson(response, new TypeToken<CommonBackJson<String>>() {
                }.getType());
                // Status "0" goes on to createOrder, "29999" goes to tokenFailed, and any other
                // status shows the server's message.
                if (backJson.getStatus().equals("0")) {
                    createOrder();
                } else if (backJson.getStatus().equals("29999")) {
                    //token 失败
                    hideDialog();
                    tokenFailed();
                } else {
                    hideDialog();
                    ToastUtils.showToast(PayActivity.this, backJson.getMessage());
                }
            }
        }, new HttpUtil.FailedCallback() {
            @Override
            public void onFail(String msg) {
                hideDialog();
                ToastUtils.showToast(PayActivity.this, msg);
            }
        });
    }

    private void createOrder() {
        // Needs chooseSum and terminalId to be set, since Float.parseFloat and replace are called
        // on them.
        Map<String, Object> map = new HashMap<>();
        map.put("orderSource", "5");
        map.put("userId", SharedUtils.getUserId(this));
        map.put("userToken", SharedUtils.getToken(this));
        map.put("terminalId", terminalId.replace(":", ""));
        map.put("cardCategory", "2");
        map.put("cardId", cardId);
        // The sum becomes cents: "30.0" gives 3000.0f, and its string "3000.0" is passed to
        // CommUtils.divide with divisor "1" and scale 0.
        float amount = Float.parseFloat(chooseSum) * 100;
        map.put("amount", CommUtils.divide(String.valueOf(amount), "1", 0));
        map.put("goodsDemo", "宜兴市民卡充值");
        HttpUtil.post(map, IP.CREATE_ORDER, new HttpUtil.SuccessCallback() {
            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                CommonBackJson<OrderInfo> backJson = gson.fromJson(response, new TypeToken<CommonBackJson<OrderInfo>>() {
                }.getType());
                if (backJson.getStatus().equals("0")) {
                    // The order is kept in info, and its order number goes to payOrder, which
                    // keeps the dialog open.
                    info = backJson.getObj();
                    payOrder(info.getOrderNo());
                } else if (backJson.getStatus().equals("29999")) {
                    //token 失败
                    hideDialog();
                    tokenFailed();
                } else {
                    hideDialog();
                    ToastUtils.showToast(PayActivity.this, backJson.getMessage());
                }
            }
        }, new HttpUtil.FailedCallback() {
            @Override
            public void onFail(String msg) {
                hideDialog();
                ToastUtils.showToast(PayActivity.this, msg);
            }
        });
    }

    /**
     * The last order that createOrder got back from the server.
     */
    OrderInfo info;

    /**
     * payType carries payStyle, and the same value decides how the reply is parsed: for 1, obj is
     * a string handed to Alipay; for 2, obj is a WXRespond.
     */
    private void payOrder(final String orderNumber) {
        Map<String, Object> map = new HashMap<>();
        map.put("orderNo", orderNumber);
        map.put("payType", payStyle);
        map.put("userId", SharedUtils.getUserId(this));
        map.put("userToken", SharedUtils.getToken(this));
        HttpUtil.post(map, IP.ORDER_PAY, new HttpUtil.SuccessCallback() {
            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                if (payStyle == 1) {
                    CommonBackJson<String> backJson = gson.fromJson(response, new TypeToken<CommonBackJson<String>>() {
                    }.getType());
                    // These null checks cover a reply that Gson parsed to null.
                    if (backJson != null && "29999".equals(backJson.getStatus())) {
                        //token 失败
                        hideDialog();
                        tokenFailed();
                        return;
                    }
                    if (backJson != null && backJson.getStatus().equals("0")) {
                        String obj = backJson.getObj();
                        AlipayTask task = new AlipayTask();
                        task.execute(obj);
                    } else {
                        hideDialog();
                        ToastUtils.showToast(PayActivity.this, "支付宝支付失败");
                    }
                } else {
                    CommonBackJson<WXRespond> backJson = gson.fromJson(response, new TypeToken<CommonBackJson<WXRespond>>() {
                    }.getType());
                    if ("29999".equals(backJson.getStatus())) {
                        //token 失败
                        tokenFailed();
                        hideDialog();
                        return;
                    }
                    WXRespond wxRespond = backJson.getObj();
                    // Nonce, prepay id, sign and timestamp must all be non-empty before WeChat is
                    // called; appid and partnerid are passed on without that check.
                    if (wxRespond != null && !TextUtils.isEmpty(wxRespond.getNoncestr()) && !TextUtils.isEmpty(wxRespond.getPrepayid())
                            && !TextUtils.isEmpty(wxRespond.getSign()) && !TextUtils.isEmpty(wxRespond.getTimestamp())) {
                        WXpayTask task = new WXpayTask();
                        task.execute(wxRespond.getPrepayid(), wxRespond.getTimestamp(), wxRespond.getNoncestr(), wxRespond.getSign(), wxRespond.getAppid(), wxRespond.getPartnerid());
                    } else {
                        ToastUtils.showToast(PayActivity.this, "微信支付失败");
                        hideDialog();
                    }
                }
            }
        }, new HttpUtil.FailedCallback() {
            @Override
            public void onFail(String msg) {
                // Only the dialog is hidden on a network failure here; no message is shown.
                hideDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs each time the screen comes back to the foreground, including on return from a
        // payment app. The dialog is hidden first, and a code of 0 opens RechargeActivity with
        // isSuccess and closes this screen.
        super.onResume();
        hideDialog();
        if (PAY_RESLUT_CODE == 0) {
            // Reset before moving on, so a later resume of any PayActivity does not repeat the
            // redirect.
            PAY_RESLUT_CODE = -1;
            startActivity(new Intent(this, RechargeActivity.class).putExtra("isSuccess", true));
            finish();
        }
    }

    /**
     * Builds the WeChat PayReq off the main thread. The params arrive in the order payOrder passes
     * them: prepay id, timestamp, nonce, sign, app id, partner id.
     */
    private class WXpayTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            hideDialog();
            if (TextUtils.isEmpty(params[0]) || TextUtils.isEmpty(params[1]) || TextUtils.isEmpty(params[2]) || TextUtils.isEmpty(params[3])) {
                ToastUtils.showToast(PayActivity.this, "微信支付失败");
            }
            try {
                if (api != null) {

                    PayReq request = new PayReq();
                    request.appId = params[4];
                    request.partnerId = params[5];
                    request.nonceStr = params[2];
                    // A fixed value, not taken from the server reply.
                    request.packageValue = "Sign=WXPay";
                    request.prepayId = params[0];
                    request.sign = params[3];
                    request.timeStamp = params[1];
                    api.sendReq(request);
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Every path except a null api returns null, and onPostExecute ignores the value,
                // so the result is seen only through onResume.
                return null;
            }
            return null;

        }


        @Override
        protected void onPostExecute(Boolean status) {
            return;
        }
    }

    /**
     * Runs Alipay's blocking pay call in doInBackground, then acts on its result string on the
     * main thread.
     */
    private class AlipayTask extends AsyncTask<String, Integer, String> {


        @Override
        protected String doInBackground(String... params) {
            try {
                PayTask alipay = new PayTask(PayActivity.this);
                // 调用支付接口，获取支付结果
                return alipay.pay(params[0], true);
            } catch (Exception e) {
                // An exception gives a null result, which onPostExecute still wraps in a
                // PayResult.
                return null;
            }

        }


        @Override
        protected void onPostExecute(String result) {
            hideDialog();
            PayResult payResult = new PayResult(result);

            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "8000")) {
                ToastUtils.showToast(PayActivity.this, "支付宝支付失败");
            } else {
                if (TextUtils.equals(resultStatus, "9000")) {
                    startActivity(new Intent(PayActivity.this, RechargeActivity.class).putExtra("isSuccess", true));
                    finish();
                } else {
                    ToastUtils.showToast(PayActivity.this, "支付宝支付失败");
                }
            }

        }


    }


}
