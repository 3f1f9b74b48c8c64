/*
 * Shows a full-width popup for one order with its amount and trimmed date, offering top-up or
 * refund. Everything is built in the constructor, so the order must be non-null at that point.
 * Choosing either action closes the popup first, then passes the same order to the matching
 * listener.
 */
package com.welrator.yixing.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrator.yixing.R;
import com.welrator.yixing.model.OrderInfo;
import com.welrator.yixing.utils.CommUtils;

/**
 * 充退界面通用
 */
public class TopingChooseView extends PopupWindow {
    public onRefundSubmitListener refundSubmit;
    public ontopupSubmitListener topupSubmit;
    private Context mContext;
    private View view;
    private TextView topingTv;
    private TextView refundingTv;
    private TextView topSum;
    private TextView topDate;
    private ImageView mClosePopBtn;//关闭按钮
    private OrderInfo order;

    /**
     * Listeners are stored but not checked; a null one fails only when its option is tapped.
     */
    public TopingChooseView(Context mContext, onRefundSubmitListener refundSubmit, ontopupSubmitListener topupSubmit, OrderInfo order) {
        this.mContext = mContext;
        this.refundSubmit = refundSubmit;
        this.topupSubmit = topupSubmit;
        this.order = order;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 初始化PopupWindow的布局
        view = inflater.inflate(R.layout.popup_toping_chose, null);
        topSum = view.findViewById(R.id.top_sum_tv);
        topDate = view.findViewById(R.id.top_date_tv);
        topingTv = view.findViewById(R.id.toping_tv);
        refundingTv = view.findViewById(R.id.refunding_tv);
        mClosePopBtn = view.findViewById(R.id.close_open_blue_icon);
        // The stored amount is divided by 100.00, so 1250 gives 12.5, which formatFloat then
        // formats after the ￥ sign.
        topSum.setText("￥ " + CommUtils.formatFloat(order.getAmount() / 100.00));
        if (!TextUtils.isEmpty(order.getOrderDate())) {
            // Drops the last two characters of the date, so a 19-character value shows its first
            // 17; an empty date leaves the layout's text as it is.
            topDate.setText(order.getOrderDate().substring(0, order.getOrderDate().length() - 2));
        }
        mClosePopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        topingTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the listener runs with the popup already
                // closed and can show its own UI.
                dismiss();
                topupSubmit.topup(order);
            }
        });
        refundingTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                refundSubmit.refund(order);
            }
        });
        setContentView(view);
        // Full width and content height; focusable so the popup takes input focus while shown.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景 ,设置透明黝黑的背景颜色
        setBackgroundDrawable(new ColorDrawable(0x53000000));
    }

    public interface onRefundSubmitListener {
        void refund(OrderInfo order);
    }

    public interface ontopupSubmitListener {
        void topup(OrderInfo order);
    }
}
