/*
 * Builds the app's server endpoint URLs by appending fixed paths to three base addresses. The
 * bases come from the yixing.server property when it is set, and from fixed defaults otherwise.
 * Every URL is computed once, during class initialization, in textual order.
 */
package com.welrator.yixing.constant;

public class IP {
    /**
     * The system property yixing.server (e.g. http://127.0.0.1:8080/), when set, replaces both
     * servers' addresses; it must be set before this class is first used.
     */
    private static final String SERVER = System.getProperty("yixing.server");
    /**
     * The property is joined with no separator, so it must end in a slash: a value ending in 8080/
     * makes the login URL end in 8080/app_user/userInfo/userLogin.
     */
    public static String ORDER_IP = SERVER != null ? SERVER + "bsit_order/" : "http://203.0.113.10:18080/bsit_order/";
    public static String USER_IP = SERVER != null ? SERVER + "app_user/" : "http://203.0.113.20:10082/app_user/";
    /**
     * These bases are public and not final, but the endpoint strings below copy them at
     * initialization, so reassigning a base later leaves every endpoint unchanged.
     */
    public static String YIXING_IP = SERVER != null ? SERVER + "yixing/" : "http://203.0.113.20:10082/yixing/";

    /**
     * 获取验证码
     */
    public static String GET_CODE = USER_IP + "userInfo/sendMessage";

    /**
     * 输入验证码登陆
     */
    public static String LOGIN = USER_IP + "userInfo/userLogin";


    /**
     * 首页获取卡片类型
     */
    public static String GET_CARD_TYPE = YIXING_IP + "cardType/getCardTypeById";

    /**
     * 下单
     */
    public static String CREATE_ORDER = ORDER_IP + "order/produceNewOrder";

    /**
     * 获取用户下订单列表
     */
    public static String GET_USER_ORDER_LIST = ORDER_IP + "order/getOrderInfoByUserId";

    /**
     * 获取当前卡片下订单列表
     */
    public static String GET_CARD_ORDER_LIST = ORDER_IP + "order/getOrderInfoByCardId";

    /**
     * 统一支付接口
     */
    public static String ORDER_PAY = ORDER_IP + "pay/commonPay";

    /**
     * 退款接口
     */
    public static String REFUND = ORDER_IP + "pay/commonRefund";

    /**
     * 订单申诉
     */
    public static String APPEAL = ORDER_IP + "order/appealByOrderNo";


    /**
     * 充值申请
     */
    public static String URL2061 = YIXING_IP + "recharge/rechargeApply";

    /**
     * 充值确认
     */
    public static String URL2062 = YIXING_IP + "recharge/confirm";

    /**
     * 按卡号获取充值信息
     */
    public static String GET_TIMES = YIXING_IP + "recharge/getRechargeInfoByCardId";

}
