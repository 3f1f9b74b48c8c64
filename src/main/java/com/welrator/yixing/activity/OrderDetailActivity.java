/*
 * Shows one order, passed in as the serializable orderInfo extra: its amount, order number, end
 * date and payment method, plus a toolbar title and a set of buttons chosen by the order's status
 * code. refreshState maps each status to which of the recharge hint, the refund or contact button
 * and the appeal button are visible. It runs again after a successful appeal or refund changes the
 * local status. The refund button either posts a refund request or opens the dialer, and the
 * appeal button posts an appeal; both requests send the stored user id, the token and the order
 * number.
 */
package com.welrator.yixing.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.welrator.yixing.R;
import com.welrator.yixing.base.BaseActivity;
import com.welrator.yixing.constant.IP;
import com.welrator.yixing.model.CommonBackJson;
import com.welrator.yixing.model.OrderInfo;
import com.welrator.yixing.utils.CommUtils;
import com.welrator.yixing.utils.HttpUtil;
import com.welrator.yixing.utils.SharedUtils;
import com.welrator.yixing.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Description: 订单详情
 */
public class OrderDetailActivity extends BaseActivity {

    @BindView(R.id.tv_order_info_money)
    TextView tvOrderInfoMoney;
    @BindView(R.id.tv_order_info_no)
    TextView tvOrderInfoNo;
    @BindView(R.id.tv_order_info_time)
    TextView tvOrderInfoTime;
    @BindView(R.id.tv_order_info_pay_style)
    TextView tvOrderInfoPayStyle;
    @BindView(R.id.tv_recharge_hint)
    TextView tvRechargeHint;
    @BindView(R.id.btn_go_refund)
    Button btnGoRefund;
    @BindView(R.id.btn_go_appeal)
    Button btnGoAppeal;

    /**
     * Set in initView from the launching intent and updated in place by appeal and refund;
     * refreshState and the click handler read its status and pay type.
     */
    private OrderInfo mOrderInfo;

    @Override
    protected void bindContentView() {
        setContentView(R.layout.activity_order_detail);
    }

    @Override
    protected void initView() {
        // Without the extra this is null, and the next line fails.
        mOrderInfo = (OrderInfo) getIntent().getSerializableExtra("orderInfo");
        // The amount is scaled by 0.01 before formatting, so an amount of 1250 is passed to
        // formatFloat as 12.5 and shown with the 元 suffix.
        tvOrderInfoMoney.setText(CommUtils.formatFloat(mOrderInfo.getAmount() * 0.01 ) + "元");
        tvOrderInfoNo.setText(mOrderInfo.getOrderNo());
        tvOrderInfoTime.setText(mOrderInfo.getEndDate());
        // Pay type "1" is labelled as Alipay and "2" as WeChat Pay; any other value leaves the
        // field's layout text unchanged.
        if ("1".equals(mOrderInfo.getPayType()))
            tvOrderInfoPayStyle.setText("支付宝支付");
        else if ("2".equals(mOrderInfo.getPayType()))
            tvOrderInfoPayStyle.setText("微信支付");
        refreshState();
    }

    @Override
    protected void initData() {
        imgToolbarLeft.setImageResource(R.mipmap.ic_back_white);
    }

    protected void refreshState() {
        //订单状态：1：待充值，2：可疑订单，3：充值成功，4：退款成功，5：待确认，6：申诉中
        switch (mOrderInfo.getOrderStatus()) {
            case "1":
                tvToolbarTitle.setText("待充值");
                tvRechargeHint.setVisibility(View.VISIBLE);
                // For a pending recharge, pay type "1" gets a contact-support label and any other
                // type gets a refund label; the click handler decides separately what the button
                // does.
                if ("1".equals(mOrderInfo.getPayType()))
                    btnGoRefund.setText("联系客服");
                else
                    btnGoRefund.setText("退款");
                btnGoRefund.setVisibility(View.VISIBLE);
                btnGoAppeal.setVisibility(View.GONE);
                break;
            case "2":
                tvToolbarTitle.setText("可疑订单");
                tvRechargeHint.setVisibility(View.GONE);
                btnGoRefund.setVisibility(View.GONE);
                btnGoAppeal.setVisibility(View.VISIBLE);
                break;
            case "3":
                tvToolbarTitle.setText("充值成功");
                tvRechargeHint.setVisibility(View.GONE);
                btnGoRefund.setVisibility(View.GONE);
                btnGoAppeal.setVisibility(View.GONE);
                break;
            case "4":
                tvToolbarTitle.setText("退款成功");
                tvRechargeHint.setVisibility(View.GONE);
                btnGoRefund.setVisibility(View.GONE);
                btnGoAppeal.setVisibility(View.GONE);
                break;
            case "5":
                tvToolbarTitle.setText("待确认");
                tvRechargeHint.setVisibility(View.VISIBLE);
                // Status "5" always offers contact support, whatever the pay type.
                btnGoRefund.setText("联系客服");
                btnGoRefund.setVisibility(View.VISIBLE);
                btnGoAppeal.setVisibility(View.GONE);
                break;
            case "6":
                tvToolbarTitle.setText("申诉中");
                tvRechargeHint.setVisibility(View.GONE);
                btnGoRefund.setVisibility(View.GONE);
                btnGoAppeal.setVisibility(View.GONE);
                break;
        }
    }

    @OnClick({ R.id.img_toolbar_left, R.id.btn_go_refund, R.id.btn_go_appeal })
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_toolbar_left:
                finish();
                break;
            case R.id.btn_go_refund:
                //订单状态：1：待充值，2：可疑订单，3：充值成功，4：退款成功，5：待确认，6：申诉中
                if ("2".equals(mOrderInfo.getPayType()) &&
                        "1".equals(mOrderInfo.getOrderStatus())) {
                    //微信退款
                    refund();
                } else {
                    //客服
                    dialPhone();
                }
                break;
            case R.id.btn_go_appeal:
                appeal();
                break;
        }
    }

    private void dialPhone() {
        // ACTION_DIAL only fills in the dialer with the number and the user still places the call,
        // so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:55501234");
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * 申述
     */
    private void appeal() {
        Map<String, String> params = new HashMap<>();
        // The user id and token come from the values LoginActivity stored at login.
        params.put("userId", SharedUtils.getUserId(OrderDetailActivity.this));
        params.put("userToken", SharedUtils.getToken(OrderDetailActivity.this));
        params.put("orderNo", mOrderInfo.getOrderNo());
        HttpUtil.post(params, IP.APPEAL, new HttpUtil.SuccessCallback() {
            @Override
            public void onSuccess(String data) {
                Gson gson = new Gson();
                Type type = new TypeToken<CommonBackJson<Integer>>(){}.getType();
                CommonBackJson<Integer> backData = gson.fromJson(data, type);
                if (backData.getStatus().equals("0")) {
                    // On status "0" the order is marked "6" locally and redrawn, which hides the
                    // appeal button so the appeal cannot be sent twice from this screen.
                    mOrderInfo.setOrderStatus("6");
                    refreshState();
                } else if (backData.getStatus().equals("29999")) {
                    // Status "29999" is handed to tokenFailed instead of being shown as a message.
                    tokenFailed();
                } else {
                    ToastUtils.showToast(OrderDetailActivity.this, backData.getMessage());
                }
            }
        }, new HttpUtil.FailedCallback() {
            // The screen keeps its current state and shows the failure.
            @Override
            public void onFail(String message) {
                ToastUtils.showToast(OrderDetailActivity.this, message);
            }
        });
    }

    private void refund() {
        Map<String, String> params = new HashMap<>();
        params.put("userId", SharedUtils.getUserId(OrderDetailActivity.this));
        params.put("userToken", SharedUtils.getToken(OrderDetailActivity.this));
        params.put("orderNo", mOrderInfo.getOrderNo());
        HttpUtil.post(params, IP.REFUND, new HttpUtil.SuccessCallback() {
            @Override
            public void onSuccess(String data) {
                Gson gson = new Gson();
                Type type = new TypeToken<CommonBackJson<Integer>>(){}.getType();
                CommonBackJson<Integer> backData = gson.fromJson(data, type);
                if (backData.getStatus().equals("0")) {
                    // A successful refund marks the order "4" locally, which hides the refund
                    // button and the recharge hint when the screen is redrawn.
                    mOrderInfo.setOrderStatus("4");
                    refreshState();
                } else if (backData.getStatus().equals("29999")) {
                    // The same status "29999" check as in appeal routes an expired token to
                    // tokenFailed.
                    tokenFailed();
                } else {
                    ToastUtils.showToast(OrderDetailActivity.this, backData.getMessage());
                }
            }
        }, new HttpUtil.FailedCallback() {
            @Override
            public void onFail(String message) {
                ToastUtils.showToast(OrderDetailActivity.this, message);
            }
        });
    }
}
