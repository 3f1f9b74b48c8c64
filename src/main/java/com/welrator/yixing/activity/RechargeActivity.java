/*
 * Reads a card through the device held by BaseApplication.bleBusiness, shows its number, type and
 * balance, and lists that card's orders from the server in pages. Choosing an order runs a load
 * sequence: the card is read again and its number checked, initTopUp prepares the card,
 * request2061 sends the card's values to the server, and the returned qbmac2 goes to topUp.
 * request2062 then reports the outcome and the list is reloaded. While idle, the handler polls the
 * card every second and closes the screen if the card changes or can't be found. Failures arrive
 * as handler message 0, which shows a retry-or-refund dialog.
 */
package com.welrator.yixing.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.welrator.pulltorefresh.PullToRefreshBase;
import com.welrator.pulltorefresh.PullToRefreshListView;
import com.welrator.yixing.R;
import com.welrator.yixing.adapter.OrderItemAdapter;
import com.welrator.yixing.base.BaseActivity;
import com.welrator.yixing.base.BaseApplication;
import com.welrator.yixing.callback.OptionCallBack;
import com.welrator.yixing.callback.WriteDataCallback;
import com.welrator.yixing.constant.Constant;
import com.welrator.yixing.constant.IP;
import com.welrator.yixing.dialog.RechargeFailedDialog;
import com.welrator.yixing.model.CardInfo;
import com.welrator.yixing.model.CardTypeInfo;
import com.welrator.yixing.model.CommonBackJson;
import com.welrator.yixing.model.OrderInfo;
import com.welrator.yixing.model.Request2061;
import com.welrator.yixing.utils.ByteUtil;
import com.welrator.yixing.utils.CommUtils;
import com.welrator.yixing.utils.HttpUtil;
import com.welrator.yixing.utils.SharedUtils;
import com.welrator.yixing.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RechargeActivity extends BaseActivity {


    @BindView(R.id.tv_card_no)
    TextView tvCardNo;
    @BindView(R.id.tv_card_type)
    TextView tvCardType;
    @BindView(R.id.tv_card_balance)
    TextView tvCardBalance;
    @BindView(R.id.lv_card_wait_recharge)
    PullToRefreshListView lvCardWaitRecharge;
    @BindView(R.id.tv_no_data)
    TextView tvNoData;
    /**
     * Built over mOrderInfos itself, so every change to that list must be followed by
     * notifyDataSetChanged to show up.
     */
    private OrderItemAdapter mRechargeAdapter;
    private String deviceType;
    /**
     * Holds every page loaded so far; it is cleared only when a page-1 result arrives.
     */
    private List<OrderInfo> mOrderInfos = new ArrayList<>();
    /**
     * One-based page number sent as pageNum. Every path that reloads from the top sets it back to
     * 1 first.
     */
    private int pageIndex = 1;
    /**
     * Replaced by the CardInfo each successful read or write returns, so later steps use the
     * newest transaction values, such as sequence, random number, mac1 and tac.
     */
    private CardInfo mCardInfo;
    /**
     * The order being loaded onto the card. The failure dialog, request2061 and request2062 all
     * read this field rather than taking a parameter.
     */
    private OrderInfo mOrder;
    /**
     * The timestamp of the current load. Its first 14 characters are sent to the server and it is
     * also passed to topUp, so both sides use the same value.
     */
    private String dateTime2061;
    private String mac;
    /**
     * Card id from the first poll; each later poll is compared with it.
     */
    private String mCardUid;

    @Override
    protected void bindContentView() {
        setContentView(R.layout.activity_recharge);
    }

    @Override
    protected void initView() {
        toolbar.setVisibility(View.GONE);
        mRechargeAdapter = new OrderItemAdapter(RechargeActivity.this, mOrderInfos);
        lvCardWaitRecharge.setAdapter(mRechargeAdapter);
        lvCardWaitRecharge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter index is taken as position minus one, so the first order sits at
                // list position 1.
                if (mOrderInfos == null) return;
                OrderInfo item = mOrderInfos.get(position - 1);
                if (item == null) return;
                mOrder = item;
                rechargeCard();
            }
        });
        // BOTH enables pull-down (reload from page 1) and pull-up (next page).
        lvCardWaitRecharge.setMode(PullToRefreshBase.Mode.BOTH);
        lvCardWaitRecharge.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageIndex = 1;
                getOrderList(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is raised before the request. setOrderInfoList, an unknown status or a
                // failed request lowers it again when nothing new comes back.
                pageIndex++;
                lvCardWaitRecharge.setRefreshing();
                getOrderList(false);
            }
        });
    }

    private void showFailDialog() {
        // Before an order is chosen (the first card read failed) there is nothing to retry or refund.
        if (mOrder == null) return;
        // Pay type "1" gets a dial action. Any other pay type gets a refund of the same order. The
        // retry button runs the whole load sequence again.
        new RechargeFailedDialog(this, "1".equals(mOrder.getPayType()) ? "联系客服" : "退款", new RechargeFailedDialog.OnCall() {
            @Override
            public void onCall() {
                if ("1".equals(mOrder.getPayType())) {
                    dialPhone();
                } else {
                    refundOrder(mOrder.getOrderNo());
                }
            }
        }, new RechargeFailedDialog.OnRecharge() {
            @Override
            public void onRecharge() {
                rechargeCard();
            }
        }).show();
    }

    private void dialPhone() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + "55501234");
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * Runs on the UI thread. It stops the card poll so polling and loading don't use the reader at
     * the same time, then does the reader work on a new thread. Every failure branch restarts the
     * poll and posts message 0.
     */
    private void rechargeCard() {
        if (mOrder == null) return;
        // openCheckedCard is called again on each failure path and after the final write, so
        // polling resumes whatever the outcome.
        closeLooperFindCard();
        showDialog("正在充值");
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BaseApplication.bleBusiness.getCardInfo(deviceType, new OptionCallBack() {
                        @Override
                        public void success(Object obj) {
                            CardInfo cardInfo = (CardInfo) obj;
                            // Compares against the card read when the screen opened, so an order
                            // is never written to a card that was swapped in during the session.
                            String cardNo = mCardInfo.getCardNo();
                            if (!cardNo.equals(cardInfo.getCardNo())) {
                                openCheckedCard();
                                Message msg = handler.obtainMessage();
                                msg.what = 0;
                                msg.obj = "卡信息不符";
                                handler.sendMessage(msg);
                                return;
                            }
                            try {
                                // Starts the load on the card with the order amount and
                                // Constant.POS_ID. The CardInfo it returns carries the values
                                // request2061 sends.
                                BaseApplication.bleBusiness.initTopUp(deviceType, mOrder.getAmount(), Constant.POS_ID, new OptionCallBack() {
                                    @Override
                                    public void success(Object obj) {
                                        mCardInfo = (CardInfo) obj;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // GetTime is an AsyncTask, so it is started on the
                                                // UI thread, and its onPostExecute then runs there
                                                // too.
                                                new GetTime().execute();
                                            }
                                        });
                                    }

                                    @Override
                                    public void failed(String error) {
                                        openCheckedCard();
                                        Message msg = handler.obtainMessage();
                                        msg.what = 0;
                                        msg.obj = "充值失败" + error;
                                        handler.sendMessage(msg);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                openCheckedCard();
                                Message msg = handler.obtainMessage();
                                msg.what = 0;
                                msg.obj = "充值失败" + e.getMessage();
                                handler.sendMessage(msg);
                            }
                        }

                        @Override
                        public void failed(String error) {
                            openCheckedCard();
                            Message msg = handler.obtainMessage();
                            msg.what = 0;
                            msg.obj = "充值失败" + error;
                            handler.sendMessage(msg);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    openCheckedCard();
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = "充值失败" + e.getMessage();
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    // Fetches the current time from a web server's Date header; falls back to the local clock
    protected class GetTime extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPostExecute(String s) {
            // An empty or null result, from a timeout or any exception in doInBackground, falls
            // back to the device clock in the same yyyyMMddHHmm form.
            dateTime2061 = s;
            if (TextUtils.isEmpty(dateTime2061)) {
                dateTime2061 = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
            }
            request2061(mOrder);
        }

        /**
         * Uses the Date header of an HTTP response instead of the device clock. A 2000 ms connect
         * timeout bounds the wait, and any exception yields null.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL("http://www.baidu.com"); //取得资源对象
                URLConnection uc = url.openConnection();//生成连接对象
                uc.setConnectTimeout(2000);
                uc.connect(); //发出连接
                // getDate returns milliseconds since the epoch, or 0 when the header is absent,
                // which would format as the epoch itself.
                long ld = uc.getDate(); //取得网站日期时间
                Date date = new Date(ld); //转换为标准时间对象
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
                return sdf.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    protected void initData() {
        // deviceType and mac come from the launching Intent. deviceType picks the reader protocol
        // for every bleBusiness call, and mac is sent to the server as the terminal id.
        deviceType = getIntent().getStringExtra("deviceType");
        mac = getIntent().getStringExtra("mac");
        try {
            // First card read. On success the UI work is posted as message 1, since the callback
            // may not run on the UI thread, and the card poll starts.
            BaseApplication.bleBusiness.getCardInfo(deviceType, new OptionCallBack() {

                @Override
                public void success(Object obj) {
                    mCardInfo = (CardInfo) obj;
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    openCheckedCard();
                }

                @Override
                public void failed(String error) {
                    // The reader error is shown as it is. showFailDialog then returns early
                    // because no order has been chosen yet.
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = error;
                    handler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 0: failure message, 1: card info loaded, 2: periodic check that the same card is still present
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is created in a field initializer, so it uses the looper of the thread
            // that built the activity, and every case here runs on the UI thread.
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    tvCardNo.setText(mCardInfo.getCardNo());
                    // The balance is stored in hundredths, so it is divided by 100 before
                    // formatting: a card balance of "1250" gives 12.5.
                    tvCardBalance.setText(CommUtils.formatFloat(Double.parseDouble(mCardInfo.getCardBlance()) / 100));
                    // The card type id is the main and sub type strings joined, for example "0A"
                    // plus "01" gives "0A01", sent lowercased as "0a01".
                    getCardType(mCardInfo.getmCardType() + mCardInfo.getsCardType());
                    // Only reached after mCardInfo is set, which getOrderList needs for the cardId
                    // parameter.
                    getOrderList(false);
                    break;
                case 0:
                    hideDialog();
                    Toast.makeText(RechargeActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    // Every failure path funnels here, which is why the retry or refund choice
                    // shows after each failed step.
                    showFailDialog();
                    break;
                case 2:
                    try {
                        // A poll returns the card's id. The first answer is stored, and any
                        // different id or a read failure stops polling, disconnects and closes the
                        // screen.
                        BaseApplication.bleBusiness.findCard(0, deviceType, new WriteDataCallback() {
                            @Override
                            public void receiveSuccess(String obj) {
                                if (TextUtils.isEmpty(mCardUid)) {
                                    mCardUid = obj;
                                } else {
                                    if (!mCardUid.equals(obj)) {
                                        closeLooperFindCard();
                                        try {
                                            BaseApplication.bleBusiness.disConnectDevice();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        finish();
                                    }
                                }
                            }

                            @Override
                            public void receiveFailed(int key, String reason) {
                                closeLooperFindCard();
                                try {
                                    BaseApplication.bleBusiness.disConnectDevice();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                finish();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Schedules the next poll right away; the findCard answer can still close the
                    // screen later. This keeps the one-second loop going until closeLooperFindCard
                    // removes message 2.
                    openCheckedCard();
                    break;

            }
        }
    };

    @OnClick({R.id.btn_recharge, R.id.tv_card_recharge_record})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_recharge:
                Intent intent = new Intent(RechargeActivity.this, PayActivity.class);
                // The card's raw balance string in hundredths, its number and the terminal mac go
                // to the payment screen. A finished payment returns through onNewIntent.
                intent.putExtra("balance", mCardInfo.getCardBlance());
                intent.putExtra("cardId", mCardInfo.getCardNo());
                intent.putExtra("terminalId", mac);
                startActivity(intent);
                break;
            case R.id.tv_card_recharge_record:
                startActivity(new Intent(RechargeActivity.this, OrderListActivity.class).putExtra("id", mCardInfo.getCardNo()));
                break;
        }
    }

    private void openCheckedCard() {
        // Only message 2 is delayed and removed, so starting and stopping the poll never touches
        // pending failure or card-loaded messages.
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    private void closeLooperFindCard() {
        if (handler != null) {
            handler.removeMessages(2);
        }
    }

    private void getCardType(String cardTypeId) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", SharedUtils.getUserId(RechargeActivity.this));
        params.put("userToken", SharedUtils.getToken(RechargeActivity.this));
        // The reply's obj supplies the type name shown on screen. Status 29999 goes to tokenFailed
        // and any other status only shows the server message.
        params.put("cardTypeId", cardTypeId.toLowerCase());

        HttpUtil.post(params, IP.GET_CARD_TYPE, new HttpUtil.SuccessCallback() {
            @Override
            public void onSuccess(String data) {
                hideDialog();
                Gson gson = new Gson();
                CommonBackJson<CardTypeInfo> json = gson.fromJson(data, new TypeToken<CommonBackJson<CardTypeInfo>>() {
                }.getType());
                if (json.getStatus().equals("0")) {
                    tvCardType.setText(json.getObj().getCardType());
                } else if (json.getStatus().equals("29999")) {
                    tokenFailed();
                } else {
                    ToastUtils.showToast(RechargeActivity.this, json.getMessage());
                }

            }


        }, new HttpUtil.FailedCallback() {
            @Override
            public void onFail(String error) {
                hideDialog();
                ToastUtils.showToast(RechargeActivity.this, error);
            }
        });
    }

    /**
     * isRecharge true means the caller wants the newest order loaded straight away: after a
     * status-0 reply the first order of the page becomes mOrder and rechargeCard starts.
     */
    private void getOrderList(boolean isRecharge) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", SharedUtils.getUserId(RechargeActivity.this));
        params.put("userToken", SharedUtils.getToken(RechargeActivity.this));
        params.put("cardId", mCardInfo.getCardNo());
        params.put("pageNum", pageIndex);
        // Filters by the two order status values 1 and 5, as the server expects them.
        params.put("orderStatus", "1,5");
        HttpUtil.post(params, IP.GET_CARD_ORDER_LIST, new HttpUtil.SuccessCallback() {
            @Override
            public void onSuccess(String data) {
                hideDialog();
                lvCardWaitRecharge.onRefreshComplete();
                Gson gson = new Gson();
                CommonBackJson<List<OrderInfo>> json = gson.fromJson(data, new TypeToken<CommonBackJson<List<OrderInfo>>>() {
                }.getType());
                if (json.getStatus().equals("0")) {
                    setOrderInfoList(json.getObj());
                    if (isRecharge) {
                        mOrder = json.getObj().get(0);
                        rechargeCard();
                    }
                } else if (json.getStatus().equals("10004")) {
                    setOrderInfoList(json.getObj());
                } else if (json.getStatus().equals("29999")) {
                    tokenFailed();
                } else {
                    // A rejected reply steps back the page raised by a pull-up, so the next pull
                    // asks for the same page again.
                    pageIndex--;
                    ToastUtils.showToast(RechargeActivity.this, json.getMessage());
                }
            }


        }, new HttpUtil.FailedCallback() {
            @Override
            public void onFail(String error) {
                hideDialog();
                lvCardWaitRecharge.onRefreshComplete();
                // A network failure on page 1 leaves the page at 1. On later pages it steps back
                // so the page can be asked for again.
                if (pageIndex != 1) {
                    pageIndex--;
                }
                ToastUtils.showToast(RechargeActivity.this, error);
            }
        });
    }


    private void setOrderInfoList(List<OrderInfo> orderInfos) {
        // A non-empty page is appended, or replaces the list on page 1. An empty later page only
        // steps the page back and keeps the rows already loaded. An empty page 1 clears the list
        // and shows the no-data view.
        if (orderInfos != null && orderInfos.size() > 0) {
            if (pageIndex == 1) {
                mOrderInfos.clear();
            }
            tvNoData.setVisibility(View.GONE);
            mOrderInfos.addAll(orderInfos);
            mRechargeAdapter.notifyDataSetChanged();
        } else if (pageIndex != 1) {
            pageIndex--;
            return;
        } else {
            tvNoData.setVisibility(View.VISIBLE);
            mOrderInfos.clear();
            mRechargeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * On success the list reloads from page 1 so the refunded order's new status shows. A failed
     * request only hides the progress dialog.
     */
    private void refundOrder(String orderNo) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", SharedUtils.getUserId(RechargeActivity.this));
        params.put("userToken", SharedUtils.getToken(RechargeActivity.this));
        params.put("orderNo", orderNo);
        HttpUtil.post(params, IP.REFUND, new HttpUtil.SuccessCallback() {
            @Override
            public void onSuccess(String data) {
                hideDialog();
                Gson gson = new Gson();
                CommonBackJson<Integer> json = gson.fromJson(data, new TypeToken<CommonBackJson<Integer>>() {
                }.getType());
                if (json.getStatus().equals("0")) {
                    pageIndex = 1;
                    getOrderList(false);
                } else if (json.getStatus().equals("29999")) {
                    tokenFailed();
                } else {
                    ToastUtils.showToast(RechargeActivity.this, json.getMessage());
                }
            }


        }, new HttpUtil.FailedCallback() {
            @Override
            public void onFail(String error) {
                hideDialog();
            }
        });
    }


    /**
     * Sends the values the card produced in initTopUp with the order to the server. On status 0
     * the reply's qbmac2 lets topUp finish the card write.
     */
    private void request2061(OrderInfo info) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
        // Replaces the time set by GetTime with the local time in yyyyMMddHHmmss form. The
        // substrings below need all 14 characters: 0–8 is the year-month-day part and 8–14 the
        // hours-minutes-seconds part.
        dateTime2061 = df.format(new Date());
        Map<String, Object> params = new HashMap<>();
        params.put("userId", SharedUtils.getUserId(RechargeActivity.this));
        params.put("userToken", SharedUtils.getToken(RechargeActivity.this));
        params.put("orderno", info.getOrderNo());
        params.put("amt", info.getAmount());
        params.put("equId", mac);
        params.put("cardno", mCardInfo.getCardNo());
        // The card transaction sequence is sent after passing through ByteUtil.pasLong.
        params.put("qbtrno", ByteUtil.pasLong(mCardInfo.getCardTranSeq()));
        params.put("qbaccbal", mCardInfo.getCardBlance());
        params.put("qbrandom", mCardInfo.getRandomNum());
        params.put("qbtrdate", dateTime2061.substring(0, 8));
        params.put("qbtrtime", dateTime2061.substring(8, 14));
        params.put("mac1", mCardInfo.getMac1());
        HttpUtil.post(params, IP.URL2061, new HttpUtil.SuccessCallback() {
            @Override
            public void onSuccess(String data) {
                Gson gson = new Gson();
                CommonBackJson<Request2061> json = gson.fromJson(data, new TypeToken<CommonBackJson<Request2061>>() {
                }.getType());
                if (json.getStatus().equals("0")) {
                    try {
                        // Passes the same dateTime2061 sent as qbtrdate and qbtrtime, so the card
                        // write and the server record use one timestamp.
                        BaseApplication.bleBusiness.topUp(deviceType, dateTime2061, json.getObj().getQbmac2(), new OptionCallBack() {
                            @Override
                            public void success(Object obj) {
                                mCardInfo = (CardInfo) obj;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The shown balance is the returned card balance plus the
                                        // order amount, in hundredths: 1000 plus 500 is 1500,
                                        // shown as 15.0 before formatting.
                                        tvCardBalance.setText(CommUtils.formatFloat((Double.parseDouble(mCardInfo.getCardBlance()) + mOrder.getAmount()) / 100));
                                        // The card's tac and result "00" report success. The
                                        // failure branches below send result "01" with the fixed
                                        // tac "FFFFFFFF".
                                        request2062(mCardInfo.getTac(), "00");
                                    }
                                });
                                try {
                                    // Sends the new balance to the reader with sendBACmd. Whether
                                    // it succeeds, fails or throws, polling restarts and the
                                    // progress dialog closes.
                                    BaseApplication.bleBusiness.sendBACmd(deviceType, Integer.parseInt(mCardInfo.getCardBlance()) + mOrder.getAmount(), new WriteDataCallback() {
                                        @Override
                                        public void receiveSuccess(String obj) {
                                            openCheckedCard();
                                            hideDialog();
                                        }

                                        @Override
                                        public void receiveFailed(int key, String reason) {
                                            openCheckedCard();
                                            hideDialog();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    openCheckedCard();
                                    hideDialog();
                                }
                            }

                            @Override
                            public void failed(String error) {
                                openCheckedCard();
                                Message msg = handler.obtainMessage();
                                msg.what = 0;
                                msg.obj = "充值失败" + error;
                                handler.sendMessage(msg);
                                request2062("FFFFFFFF", "01");
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        openCheckedCard();
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.obj = "充值失败" + e.getMessage();
                        handler.sendMessage(msg);
                        request2062("FFFFFFFF", "01");
                    }
                } else if (json.getStatus().equals("29999")) {
                    hideDialog();
                    openCheckedCard();
                    ToastUtils.showToast(RechargeActivity.this, "充值失败" + json.getMessage());
                    tokenFailed();
                } else {
                    // Any other status reloads the list from page 1 and reports the raw reply text
                    // through message 0.
                    pageIndex = 1;
                    getOrderList(false);
                    hideDialog();
                    openCheckedCard();
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = "充值失败" + data;
                    handler.sendMessage(msg);
                }
            }


        }, new HttpUtil.FailedCallback() {
            @Override
            public void onFail(String error) {
                // When the server can't be reached, message 0 is posted and no request2062 report
                // is sent.
                openCheckedCard();
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = "充值失败" + error;
                handler.sendMessage(msg);
            }
        });
    }

    //1 失败 0 成功
    private void request2062(String qbtac, String result) {

        // Uses mOrder, so it must be called before another order replaces that field.
        Map<String, Object> params = new HashMap<>();
        params.put("userId", SharedUtils.getUserId(RechargeActivity.this));
        params.put("userToken", SharedUtils.getToken(RechargeActivity.this));
        params.put("qbresult", result);
        params.put("orderno", mOrder.getOrderNo());
        params.put("qbtac", qbtac);
        HttpUtil.post(params, IP.URL2062, new HttpUtil.SuccessCallback() {
            @Override
            public void onSuccess(String data) {
                Gson gson = new Gson();
                CommonBackJson<Integer> json = gson.fromJson(data, new TypeToken<CommonBackJson<Integer>>() {
                }.getType());
                // Status 0 reloads the order list from page 1 so the result reported here shows in
                // the list.
                if (json.getStatus().equals("0")) {
                    pageIndex = 1;
                    getOrderList(false);
                } else if (json.getStatus().equals("29999")) {
                    tokenFailed();
                } else {
                    ToastUtils.showToast(RechargeActivity.this, json.getMessage());
                }
            }
        }, new HttpUtil.FailedCallback() {
            @Override
            public void onFail(String error) {
                ToastUtils.showToast(RechargeActivity.this, error);
            }
        });
    }

    @Override
    public void finish() {
        // Each finish, including the ones started by the poll, disconnects the reader first. A
        // disconnect error is only shown as a toast and the screen still closes.
        try {
            BaseApplication.bleBusiness.disConnectDevice();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        super.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The launching activity must set the isSuccess extra to true. Without it, or when it is
        // false, the new intent is ignored.
        boolean success = intent.getBooleanExtra("isSuccess", false);
        if (success) {
            showDialog("");
            pageIndex = 1;
            // Reloads page 1 with isRecharge set, so the first order returned is written to the
            // card without another tap.
            getOrderList(true);
        }
    }

    @Override
    protected void onDestroy() {
        hideDialog();
        // Removes the pending poll so no findCard runs on the reader after this screen is
        // destroyed.
        closeLooperFindCard();
        super.onDestroy();
    }
}
