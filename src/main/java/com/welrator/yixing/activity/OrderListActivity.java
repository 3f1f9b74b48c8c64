/*
 * Shows a paged list of orders from the server, for the signed-in user or, when an "id" extra is
 * present, for that one card. onResume reloads page 1, and pulling up at the list's end requests
 * the next page. Both paths call one of two request methods, whose replies go through
 * setOrderInfoList to replace or extend orderInfoList, the list the adapter also reads. pageIndex
 * is shared state: it is advanced before a pull-up request and stepped back when that page fails
 * or comes back empty. Tapping a row opens OrderDetailActivity for that order.
 */
package com.welrator.yixing.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.OnClick;

import com.welrator.pulltorefresh.PullToRefreshBase;
import com.welrator.pulltorefresh.PullToRefreshListView;
import com.welrator.yixing.R;
import com.welrator.yixing.adapter.OrderItemAdapter;
import com.welrator.yixing.base.BaseActivity;
import com.welrator.yixing.constant.IP;
import com.welrator.yixing.model.CommonBackJson;
import com.welrator.yixing.model.OrderInfo;
import com.welrator.yixing.utils.HttpUtil;
import com.welrator.yixing.utils.SharedUtils;
import com.welrator.yixing.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderListActivity extends BaseActivity {

    @BindView(R.id.lv_order)
    PullToRefreshListView lvOrder;
    @BindView(R.id.img_no_data)
    ImageView imgNoData;

    private OrderItemAdapter orderItemAdapter;
    /**
     * The adapter holds this same list instance, so each change to it must be followed by
     * notifyDataSetChanged.
     */
    private List<OrderInfo> orderInfoList = new ArrayList<>();
    /**
     * One-based page number sent as pageNum, never stepped below 1.
     */
    private int pageIndex = 1;

    /**
     * Card id from the launching intent; null or empty selects the per-user list instead.
     */
    private String id;

    @Override
    protected void bindContentView() {setContentView(R.layout.activity_order_list);}

    @Override
    protected void initView() {
        tvToolbarTitle.setText("充值记录");

        lvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the pull-to-refresh header
                Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
                // The adapter's item and orderInfoList at the same index are the same order,
                // because both read one list.
                intent.putExtra("orderNo", orderItemAdapter.getItem(position - 1).getOrderNo());
                intent.putExtra("orderInfo", orderInfoList.get(position - 1));
                startActivity(intent);
            }
        });

        // Only pull-up paging is enabled, so the empty onPullDownToRefresh is not reached in this
        // mode.
        lvOrder.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        lvOrder.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request is sent. setOrderInfoList steps it back
                // if that page comes back empty, and a failed request steps it back too.
                pageIndex++;
                // The refreshing indicator stays shown until a success or failure callback calls
                // onRefreshComplete.
                lvOrder.setRefreshing();
                if (TextUtils.isEmpty(id)){
                    getOrderListByUser();
                }else{
                    getOrderListByCard();
                }

            }
        });
    }

    @Override
    protected void initData() {
        imgToolbarLeft.setImageResource(R.mipmap.ic_back_white);
        id = getIntent().getStringExtra("id");
        orderItemAdapter = new OrderItemAdapter(this, orderInfoList);
        lvOrder.setAdapter(orderItemAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting to page 1 makes the reply replace the list, so after paging to 3, coming back
        // shows only page 1.
        pageIndex = 1;
        // Both callbacks of each request hide this dialog again.
        showDialog("");
        if (TextUtils.isEmpty(id)){
            getOrderListByUser();
        }else{
            getOrderListByCard();
        }
    }

    private void getOrderListByCard(){
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", SharedUtils.getUserId(this));
        params.put("userToken", SharedUtils.getToken(this));
        // Filters on status codes 1 to 6 sent as one comma-separated string.
        params.put("orderStatus", "1,2,3,4,5,6");
        params.put("cardId", id);
        params.put("pageNum", pageIndex);

        HttpUtil.post(params, IP.GET_CARD_ORDER_LIST, new HttpUtil.SuccessCallback() {
            @Override
            public void onSuccess(String result) {
                hideDialog();
                lvOrder.onRefreshComplete();
                Gson gson = new Gson();

                CommonBackJson<List<OrderInfo>> commonBackJson = gson.fromJson(result, new TypeToken< CommonBackJson<List<OrderInfo>>>(){}.getType());

                // Status "0" passes the list on, "29999" goes to tokenFailed, and any other status
                // shows the server's message.
                if (commonBackJson.getStatus().equals("0")) {
                    setOrderInfoList(commonBackJson.getObj());
                } else if (commonBackJson.getStatus().equals("29999")) {
                    tokenFailed();
                } else {
                    ToastUtils.showToast(OrderListActivity.this, commonBackJson.getMessage());
                }
            }
        }, new HttpUtil.FailedCallback() {
            @Override
            public void onFail(String msg) {
                lvOrder.onRefreshComplete();
                hideDialog();
                // Undoes the pull-up increment, e.g. a failed request for page 3 leaves pageIndex
                // at 2; page 1 stays as it is.
                if (pageIndex != 1) {
                    pageIndex--;
                }
                ToastUtils.showToast(OrderListActivity.this, msg);
            }
        });
    }

    /**
     * Same flow as the card request but on the user endpoint, with no status filter or card id.
     */
    private void getOrderListByUser(){
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", SharedUtils.getUserId(OrderListActivity.this));
        params.put("userToken", SharedUtils.getToken(this));
        params.put("pageNum", pageIndex);
        HttpUtil.post(params, IP.GET_USER_ORDER_LIST, new HttpUtil.SuccessCallback() {
            @Override
            public void onSuccess(String result) {
                hideDialog();
                lvOrder.onRefreshComplete();
                Gson gson = new Gson();
                CommonBackJson<List<OrderInfo>> commonBackJson = gson.fromJson(result, new TypeToken< CommonBackJson<List<OrderInfo>>>(){}.getType());

                if (commonBackJson.getStatus().equals("0")) {
                    setOrderInfoList(commonBackJson.getObj());
                } else if (commonBackJson.getStatus().equals("29999")) {
                    tokenFailed();
                } else {
                    ToastUtils.showToast(OrderListActivity.this, commonBackJson.getMessage());
                }
            }
        }, new HttpUtil.FailedCallback() {
            @Override
            public void onFail(String msg) {
                lvOrder.onRefreshComplete();
                hideDialog();
                if (pageIndex != 1) {
                    pageIndex--;
                }
                ToastUtils.showToast(OrderListActivity.this, msg);
            }
        });
    }

    /**
     * Example: page 1 with 5 orders clears the list and adds 5; page 3 with orders appends; page 3
     * empty steps back to 2 and leaves the list; page 1 empty clears the list and shows the
     * no-data image.
     */
    private void setOrderInfoList(List<OrderInfo> resultList){
        if (resultList != null && resultList.size() > 0) {
            if (pageIndex == 1) {
                orderInfoList.clear();
            }
            // Hides the no-data image that an earlier empty first page may have shown.
            imgNoData.setVisibility(View.GONE);
            orderInfoList.addAll(resultList);
            orderItemAdapter.notifyDataSetChanged();
        } else {
            if (pageIndex != 1) {
                pageIndex--;
            } else {
                imgNoData.setVisibility(View.VISIBLE);
                orderInfoList.clear();
                orderItemAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Takes no argument, matching the call the binding makes for the toolbar's left icon.
     */
    @OnClick(R.id.img_toolbar_left)
    public void onViewClicked() {
        finish();
    }
}
