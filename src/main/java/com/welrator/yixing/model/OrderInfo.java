/*
 * Serializable order record with the amount in fen, two dates kept as text, and coded pay type and
 * status. Only the status has a setter, so it can be changed in place after the order moves on.
 */
package com.welrator.yixing.model;

import java.io.Serializable;

public class OrderInfo implements Serializable {
    private String orderNo;
    /**
     * In fen.
     */
    private int amount;
    /**
     * Kept as received text and never parsed here.
     */
    private String orderDate;
    private String endDate;
    /**
     * 1 Alipay, 2 WeChat, 3 cash.
     */
    private String payType;
    /**
     * 1 waiting for top-up, 2 suspicious, 3 topped up, 4 refunded, 5 waiting for confirmation,
     * 6 appealed.
     */
    private String orderStatus;

    public String getOrderNo() {
        return orderNo;
    }

    public int getAmount() {
        return amount;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getPayType() {
        return payType;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }
}
