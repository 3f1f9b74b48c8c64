/*
 * Stand-in for the app's two backend servers (user/card server and order server), which can't be
 * had here. It serves the paths of constant.IP under /app_user/, /yixing/ and /bsit_order/ on a
 * loopback port, takes the app's form-encoded POSTs and answers {status, message, obj}: "0" for
 * success, "29999" for a token that is not the user's current one, "1" with a message for a
 * refusal. State is kept in memory. It stands in for the SMS gateway too (codes go to its log)
 * and for the payment providers' paid notice (paid).
 */
package backend;

import com.google.gson.Gson;
import com.welrator.yixing.utils.ByteUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import reader.TransitCard;

public class BackendServer {

    /** Card type names by lower-case main + sub type, as the app asks for them. */
    private static final Map<String, String> CARD_TYPES = new HashMap<>();

    static {
        CARD_TYPES.put("0100", "普通卡");
        CARD_TYPES.put("0200", "学生卡");
        CARD_TYPES.put("0300", "老年卡");
    }

    private static final String PAY_KEY = "stand-in-pay-key";
    private static final int PAGE_SIZE = 10;
    private static BackendServer instance;

    public static class User {
        public final String id;
        public final String phone;
        public String token;

        User(String id, String phone) {
            this.id = id;
            this.phone = phone;
        }
    }

    /** An order as the app reads it (OrderInfo), plus the owner and the card. */
    public static class Order {
        public String orderNo;
        public int amount;
        public String orderDate;
        public String endDate;
        public String payType;
        public String orderStatus;
        transient String userId;
        transient String cardId;
        transient String tac;
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final List<String> smsLog = new ArrayList<>();
    /** When set, requests to paths starting with it fail as a dropped network would (HTTP 503). */
    public volatile String down;
    private long orderCount;

    private BackendServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the stand-in once and points the app at it (system property yixing.server), which
     * must happen before the app's IP class is first used.
     */
    public static synchronized BackendServer start() throws Exception {
        if (instance == null) {
            instance = new BackendServer();
            System.setProperty("yixing.server", "http://127.0.0.1:" + instance.server.getAddress().getPort() + "/");
        }
        return instance;
    }

    /** The code last sent to that phone, read off the SMS log. */
    public synchronized String lastCode(String phone) {
        for (int i = smsLog.size() - 1; i >= 0; i--) {
            String[] line = smsLog.get(i).split(" ");
            if (line[1].equals(phone)) {
                return line[2];
            }
        }
        return null;
    }

    /** The payment provider's notice that an order was paid: it now waits for its top-up. */
    public synchronized void paid(String orderNo) {
        Order order = orders.get(orderNo);
        order.orderStatus = "1";
        order.endDate = now();
    }

    /** The back office's hand on an order's status (e.g. 2, suspicious). */
    public synchronized void setStatus(String orderNo, String status) {
        orders.get(orderNo).orderStatus = status;
    }

    /** The back office's hand: a paid order of that user for that card. */
    public synchronized Order addOrder(String userId, String cardId, int amount, String payType, String status) {
        Order order = new Order();
        order.orderNo = "YX" + new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis())
                + String.format("%04d", ++orderCount);
        order.amount = amount;
        order.orderDate = now();
        order.endDate = now();
        order.payType = payType;
        order.orderStatus = status;
        order.userId = userId;
        order.cardId = cardId;
        orders.put(order.orderNo, order);
        return order;
    }

    public synchronized Order lastOrder() {
        Order last = null;
        for (Order order : orders.values()) {
            last = order;
        }
        return last;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()) + ".0";
    }

    private void handle(HttpExchange exchange) {
        String down = this.down;
        if (down != null && exchange.getRequestURI().getPath().startsWith(down)) {
            try {
                exchange.sendResponseHeaders(503, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            exchange.close();
            return;
        }
        String answer;
        try {
            Map<String, String> form = readForm(exchange.getRequestBody());
            synchronized (this) {
                answer = gson.toJson(route(exchange.getRequestURI().getPath(), form));
            }
        } catch (Exception e) {
            answer = gson.toJson(refuse("请求有误"));
        }
        try {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Map<String, String> readForm(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static Map<String, Object> answer(String status, String message, Object obj) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("status", status);
        json.put("message", message);
        json.put("obj", obj);
        return json;
    }

    private static Map<String, Object> ok(Object obj) {
        return answer("0", "成功", obj);
    }

    private static Map<String, Object> refuse(String message) {
        return answer("1", message, null);
    }

    private static String need(Map<String, String> form, String key) {
        String value = form.get(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(key);
        }
        return value;
    }

    private Map<String, Object> route(String path, Map<String, String> form) throws Exception {
        switch (path) {
            case "/app_user/userInfo/sendMessage":
                return sendMessage(need(form, "phone"));
            case "/app_user/userInfo/userLogin":
                return login(need(form, "phone"), need(form, "code"));
            case "/yixing/recharge/getRechargeInfoByCardId":
                return rechargeTimes(need(form, "cardId"));
        }
        User user = usersById.get(form.get("userId"));
        if (user == null || !user.token.equals(form.get("userToken"))) {
            return answer("29999", "您的账号已在其他手机登录", null);
        }
        switch (path) {
            case "/yixing/cardType/getCardTypeById":
                String name = CARD_TYPES.get(need(form, "cardTypeId"));
                return name == null ? refuse("未知卡类型") : ok(singleton("cardType", name));
            case "/bsit_order/order/produceNewOrder":
                return produceOrder(user, form);
            case "/bsit_order/pay/commonPay":
                return pay(user, need(form, "orderNo"), need(form, "payType"));
            case "/bsit_order/order/getOrderInfoByUserId":
                return page(user, null, "1,2,3,4,5,6", Integer.parseInt(need(form, "pageNum")));
            case "/bsit_order/order/getOrderInfoByCardId":
                return page(user, need(form, "cardId"), need(form, "orderStatus"), Integer.parseInt(need(form, "pageNum")));
            case "/bsit_order/pay/commonRefund":
                return move(user, need(form, "orderNo"), "1", "4", "该订单不能退款");
            case "/bsit_order/order/appealByOrderNo":
                return move(user, need(form, "orderNo"), "2", "6", "该订单不能申诉");
            case "/yixing/recharge/rechargeApply":
                return rechargeApply(user, form);
            case "/yixing/recharge/confirm":
                return confirm(user, need(form, "orderno"), need(form, "qbresult"), need(form, "qbtac"));
        }
        return refuse("未知接口");
    }

    private static Map<String, String> singleton(String key, String value) {
        Map<String, String> obj = new HashMap<>();
        obj.put(key, value);
        return obj;
    }

    private Map<String, Object> sendMessage(String phone) {
        if (!phone.matches("1[3-9]\\d{9}")) {
            return refuse("手机号有误");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        smsLog.add("SMS " + phone + " " + code);
        System.out.println("[backend stand-in] SMS to " + phone + ": " + code);
        return ok(null);
    }

    private Map<String, Object> login(String phone, String code) {
        if (!code.equals(codes.get(phone))) {
            return refuse("验证码错误");
        }
        codes.remove(phone);
        User user = usersByPhone.get(phone);
        if (user == null) {
            user = new User(String.valueOf(usersById.size() + 1), phone);
            usersByPhone.put(phone, user);
            usersById.put(user.id, user);
        }
        user.token = UUID.randomUUID().toString();
        Map<String, String> obj = singleton("id", user.id);
        obj.put("userToken", user.token);
        return ok(obj);
    }

    private Map<String, Object> produceOrder(User user, Map<String, String> form) {
        int amount = Integer.parseInt(need(form, "amount"));
        if (amount <= 0) {
            return refuse("金额有误");
        }
        need(form, "terminalId");
        return ok(addOrder(user.id, need(form, "cardId"), amount, null, "0"));
    }

    private Order usersOrder(User user, String orderNo) {
        Order order = orders.get(orderNo);
        return order != null && order.userId.equals(user.id) ? order : null;
    }

    private Map<String, Object> pay(User user, String orderNo, String payType) throws Exception {
        Order order = usersOrder(user, orderNo);
        if (order == null || !"0".equals(order.orderStatus)) {
            return refuse("订单不存在或已支付");
        }
        String yuan = String.format("%d.%02d", order.amount / 100, order.amount % 100);
        if ("1".equals(payType)) {
            order.payType = "1";
            return ok("app_id=standin&method=alipay.trade.app.pay&out_trade_no=" + orderNo
                    + "&total_amount=" + yuan + "&subject=card");
        } else if ("2".equals(payType)) {
            order.payType = "2";
            Map<String, String> wx = new java.util.TreeMap<>();
            wx.put("appid", "standin");
            wx.put("partnerid", "1000000001");
            wx.put("prepayid", "wx" + orderNo);
            wx.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
            wx.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, String> e : wx.entrySet()) {
                signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
            signed.append("key=").append(PAY_KEY);
            byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.toString().getBytes(StandardCharsets.UTF_8));
            wx.put("sign", ByteUtil.byte2HexStr(md5));
            return ok(wx);
        }
        return refuse("支付方式有误");
    }

    private Map<String, Object> rechargeTimes(String cardId) {
        int times = 0;
        for (Order order : orders.values()) {
            if (cardId.equals(order.cardId) && "3".equals(order.orderStatus)) {
                times++;
            }
        }
        return ok(String.valueOf(times));
    }

    private Map<String, Object> page(User user, String cardId, String statuses, int pageNum) {
        List<String> wanted = Arrays.asList(statuses.split(","));
        List<Order> matching = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.userId.equals(user.id) && wanted.contains(order.orderStatus)
                    && (cardId == null || cardId.equals(order.cardId))) {
                matching.add(0, order);
            }
        }
        int from = Math.max(0, (pageNum - 1) * PAGE_SIZE);
        return ok(from >= matching.size() ? new ArrayList<Order>()
                : matching.subList(from, Math.min(from + PAGE_SIZE, matching.size())));
    }

    private Map<String, Object> move(User user, String orderNo, String from, String to, String refusal) {
        Order order = usersOrder(user, orderNo);
        if (order == null || !from.equals(order.orderStatus)) {
            return refuse(refusal);
        }
        order.orderStatus = to;
        return ok(1);
    }

    private Map<String, Object> rechargeApply(User user, Map<String, String> form) throws Exception {
        Order order = usersOrder(user, need(form, "orderno"));
        String cardNo = need(form, "cardno");
        int amount = Integer.parseInt(need(form, "amt"));
        if (order == null || !cardNo.equals(order.cardId) || order.amount != amount
                || !("1".equals(order.orderStatus) || "5".equals(order.orderStatus))) {
            return refuse("订单不可充值");
        }
        need(form, "mac1");
        need(form, "equId");
        String mac2 = TransitCard.loadMac(TransitCard.ISSUER_KEY, cardNo, need(form, "qbrandom"), Integer.parseInt(need(form, "qbtrno")),
                amount, need(form, "qbtrdate") + need(form, "qbtrtime"));
        order.orderStatus = "5";
        return ok(singleton("qbmac2", mac2));
    }

    private Map<String, Object> confirm(User user, String orderNo, String result, String tac) {
        Order order = usersOrder(user, orderNo);
        if (order == null || !"5".equals(order.orderStatus)) {
            return refuse("订单不在待确认状态");
        }
        if ("00".equals(result)) {
            order.orderStatus = "3";
            order.tac = tac;
            order.endDate = now();
        } else if ("01".equals(result)) {
            order.orderStatus = "1";
        } else {
            return refuse("充值结果有误");
        }
        return ok(1);
    }
}
