/*
 * Fills one order row with the amount, the order date, the order number, a status label and a
 * pay-type icon, using the ViewHolder handed in by CommonAdapter's getView.
 */
package com.welrator.yixing.adapter;

import android.content.Context;

import com.welrator.yixing.R;
import com.welrator.yixing.model.OrderInfo;
import com.welrator.yixing.utils.CommUtils;

import java.util.List;

public class OrderItemAdapter extends CommonAdapter<OrderInfo> {

    /**
     * Hides the superclass field of the same name; both hold the context passed to the
     * constructor.
     */
    Context mContext;

    public OrderItemAdapter(Context context, List<OrderInfo> data){
        super(context,data,R.layout.adapter_order_item);
        mContext = context;
    }

    @Override
    public void convert(ViewHolder helper, OrderInfo item, int position) {

        if (item != null) {
            // The amount goes through CommUtils.multiply as strings with "0.01", so a stored 1250
            // is scaled to 12.5 before the yuan sign is added.
            helper.setText(R.id.order_sum,"￥"+String.format(CommUtils.multiply(item.getAmount()+"","0.01")));
            // Keeps the first 19 characters, e.g. the date and time part of a longer timestamp; a
            // shorter or null date throws here.
            helper.setText(R.id.coband_pay_date, item.getOrderDate().substring(0,19));
            helper.setText(R.id.tv_order_no,item.getOrderNo());
            // A null status throws a NullPointerException, and a status outside 1 to 6 leaves the
            // label unchanged, so a recycled row keeps its earlier text.
            switch (item.getOrderStatus()) {
                case "1" :
                    helper.setText(R.id.coband_pay_status, "待充值");
                    break;
                case "2" :
                    helper.setText(R.id.coband_pay_status, "可疑订单");
                    break;
                case "3" :
                    helper.setText(R.id.coband_pay_status, "充值成功");
                    break;
                case "4" :
                    helper.setText(R.id.coband_pay_status, "已退款");
                    break;
                case "5" :
                    helper.setText(R.id.coband_pay_status, "待确认");
                    break;
                case "6" :
                    helper.setText(R.id.coband_pay_status, "申诉处理中");
                    break;
            }
            // Types 1, 2 and 3 map to the Alipay, WeChat and cash icons; any other value shows
            // none, also on a recycled row.
            String payType = item.getPayType();
            helper.setImageDrawable(R.id.aidu_sum_pay_type, null);
            if (payType != null) {
                if (payType.equals("1")) {
                    helper.setImageDrawable(R.id.aidu_sum_pay_type,mContext.getResources().getDrawable(R.mipmap.ic_alipay));
                } else if (payType.equals("2")) {
                    helper.setImageDrawable(R.id.aidu_sum_pay_type,mContext.getResources().getDrawable(R.mipmap.ic_wechat));
                } else if (payType.equals("3")) {
                    helper.setImageDrawable(R.id.aidu_sum_pay_type,mContext.getResources().getDrawable(R.mipmap.order_item_cash_pay));
                }
            }
        }
    }
}
