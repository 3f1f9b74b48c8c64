/*
 * Covers the recharge-records list, the order-detail screen and the TopingChooseView popup, with
 * orders seeded directly into the in-process backend. The list tests log in, add orders for that
 * user, then drive page loading by resuming the activity and by pull-up drags, including one drag
 * made to fail by setting backend.down. The detail tests open the screen with an order passed as
 * an intent extra and check the title, hint and buttons each status and pay type produce. They
 * also check that refund and appeal change the order's status on the server, and that a stale
 * token sends a logout. The chooser test builds the popup three times and records which of its two
 * listeners each button calls.
 */
package com.welrator.yixing;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welrator.yixing.activity.MainActivity;
import com.welrator.yixing.activity.OrderDetailActivity;
import com.welrator.yixing.activity.OrderListActivity;
import com.welrator.yixing.dialog.TopingChooseView;
import com.welrator.yixing.model.OrderInfo;
import com.welrator.yixing.utils.SharedUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Recharge records, order detail, the top-up/refund chooser. */
public class OrdersTest extends AppCase {

    /**
     * Copies a backend order into the app's OrderInfo by a Gson round trip, so fields with the
     * same JSON names carry over and any others stay at their defaults.
     */
    private OrderInfo info(BackendServer.Order order) {
        return new Gson().fromJson(new Gson().toJson(order), OrderInfo.class);
    }

    private OrderDetailActivity detail(BackendServer.Order order) {
        // Passes both the order number and the serializable OrderInfo, the same two extras the
        // list puts in the intent when a row is clicked.
        return open(OrderDetailActivity.class, new Intent(app, OrderDetailActivity.class)
                .putExtra("orderNo", order.orderNo).putExtra("orderInfo", info(order))).get();
    }

    /** A pull-up lost to a dropped network, then one that loads the next page. */
    private void pullUpAfterADrop(OrderListActivity records, int rows) {
        ListView list = list(records, R.id.lv_order);
        scroll(list, 1);
        // While backend.down is set, the pull-up request fails and the list shows the
        // network-failure toast instead of a new page.
        backend.down = "/";
        drag(records.findViewById(R.id.lv_order), 200, 20);
        await("failed pull-up", () -> toast() != null && toast().startsWith("网络请求失败"));
        // Clearing it makes the next drag load normally; the wait ends once the list holds the
        // expected number of rows.
        backend.down = null;
        scroll(list, 1);
        drag(records.findViewById(R.id.lv_order), 200, 20);
        await("next page", () -> rows(records, R.id.lv_order) == rows);
    }

    @Test
    public void recordsListTheUsersOrdersPageByPageAndOpenTheDetail() {
        MainActivity main = login("13600000001").get();
        click(main, R.id.tv_toolbar_right);
        ActivityController<OrderListActivity> controller = open(OrderListActivity.class, started(main, OrderListActivity.class));
        OrderListActivity records = controller.get();
        // With no orders yet, the first load shows the empty-state image.
        await("no records", () -> shown(records, R.id.img_no_data));

        String user = SharedUtils.getUserId(app);
        // Seeds 12 orders: one for 500, then 11 for 1001 to 1011. Pay type i % 3 + 1 cycles
        // through 1–3 and status i % 6 + 1 through 1–6. The last, i = 11, has 1011 (shown as
        // ￥10.11), pay type 3 and status 6.
        backend.addOrder(user, "C1", 500, "1", "0");
        for (int i = 1; i <= 11; i++) {
            backend.addOrder(user, "C1", 1000 + i, String.valueOf(i % 3 + 1), String.valueOf(i % 6 + 1));
        }
        BackendServer.Order newest = backend.lastOrder();
        // Pausing and resuming reloads page one, which picks up the orders added after the first
        // load.
        controller.pause().resume();
        await("page 1", () -> rows(records, R.id.lv_order) == 10);
        assertFalse(shown(records, R.id.img_no_data));
        ListView list = list(records, R.id.lv_order);
        // The newest order is at child 1, not child 0.
        View first = list.getChildAt(1);
        assertEquals("￥10.11", ((TextView) first.findViewById(R.id.order_sum)).getText().toString());
        // The list shows the order date cut to its first 19 characters.
        assertEquals(newest.orderDate.substring(0, 19), ((TextView) first.findViewById(R.id.coband_pay_date)).getText().toString());
        assertEquals("申诉处理中", ((TextView) first.findViewById(R.id.coband_pay_status)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.aidu_sum_pay_type)).getDrawable());

        pullUpAfterADrop(records, 11);
        scroll(list, 1);
        drag(records.findViewById(R.id.lv_order), 200, 20);
        // A third pull-up gets an empty page: the adapter's first view turns GONE, pageIndex stays
        // at 2 and no rows are added.
        await("empty page 3", () -> list.getAdapter().getView(0, null, list).getVisibility() == View.GONE);
        assertEquals(2, (int) ReflectionHelpers.getField(records, "pageIndex"));
        assertEquals(11, rows(records, R.id.lv_order));

        controller.pause().resume();
        await("page 1 on resume", () -> rows(records, R.id.lv_order) == 10);
        // Clicks the row at position 1, the newest order, to check the detail intent carries it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = started(records, OrderDetailActivity.class);
        assertEquals(newest.orderNo, open.getStringExtra("orderNo"));
        assertEquals(newest.orderNo, ((OrderInfo) open.getSerializableExtra("orderInfo")).getOrderNo());
    }

    @Test
    public void aCardsRecordsListOnlyThatCardsOrders() {
        login("13600000002");
        String user = SharedUtils.getUserId(app);
        for (int i = 0; i < 11; i++) {
            backend.addOrder(user, "CARD-A", 1000, "2", String.valueOf(i % 6 + 1));
        }
        backend.addOrder(user, "CARD-B", 1000, "2", "1");
        // The "id" extra limits the list to one card. Eleven CARD-A orders give 10 rows, then 11,
        // and the CARD-B order never appears.
        OrderListActivity records = open(OrderListActivity.class, new Intent(app, OrderListActivity.class).putExtra("id", "CARD-A")).get();
        await("card records", () -> rows(records, R.id.lv_order) == 10);
        pullUpAfterADrop(records, 11);
    }

    @Test
    public void detailShowsTitleHintAndButtonsByStatus() {
        // Each row holds the status, pay type, expected title, whether the recharge hint shows,
        // the refund button's text ("" when hidden), and whether the appeal button shows.
        String[][] table = {
                // status, pay type, title, hint, refund button text or "", appeal shown
                {"1", "2", "待充值", "y", "退款", "n"},
                {"1", "1", "待充值", "y", "联系客服", "n"},
                {"2", "2", "可疑订单", "n", "", "y"},
                {"3", "2", "充值成功", "n", "", "n"},
                {"4", "2", "退款成功", "n", "", "n"},
                {"5", "1", "待确认", "y", "联系客服", "n"},
                {"6", "2", "申诉中", "n", "", "n"}};
        for (String[] row : table) {
            // Each row gets a fresh 1250 order, shown as 12.5元, under user "0". The detail screen
            // renders from the extras without a login.
            OrderDetailActivity detail = detail(backend.addOrder("0", "C", 1250, row[1], row[0]));
            // Labels each assertion with status/pay type, so a failure names its table row.
            String at = row[0] + "/" + row[1];
            assertEquals(at, "12.5元", text(detail, R.id.tv_order_info_money));
            assertEquals(at, "1".equals(row[1]) ? "支付宝支付" : "微信支付", text(detail, R.id.tv_order_info_pay_style));
            assertEquals(at, row[2], text(detail, R.id.tv_toolbar_title));
            assertEquals(at, row[3].equals("y"), shown(detail, R.id.tv_recharge_hint));
            assertEquals(at, !row[4].isEmpty(), shown(detail, R.id.btn_go_refund));
            if (!row[4].isEmpty()) {
                assertEquals(at, row[4], text(detail, R.id.btn_go_refund));
            }
            assertEquals(at, row[5].equals("y"), shown(detail, R.id.btn_go_appeal));
        }
    }

    @Test
    public void refundAppealAndCallActOnTheOrder() {
        login("13600000003");
        String user = SharedUtils.getUserId(app);
        // A pending WeChat order (pay type 2, status 1): refund moves the server's status to 4,
        // and the screen retitles and hides the button.
        BackendServer.Order wechat = backend.addOrder(user, "C3", 1000, "2", "1");
        OrderDetailActivity refund = detail(wechat);
        click(refund, R.id.btn_go_refund);
        await("refunded", () -> "退款成功".equals(text(refund, R.id.tv_toolbar_title)));
        assertEquals("4", wechat.orderStatus);
        assertFalse(shown(refund, R.id.btn_go_refund));

        BackendServer.Order suspicious = backend.addOrder(user, "C3", 1000, "1", "1");
        // Status 2 is what shows the appeal button; appealing moves the order to status 6.
        backend.setStatus(suspicious.orderNo, "2");
        OrderDetailActivity appeal = detail(suspicious);
        click(appeal, R.id.btn_go_appeal);
        await("appealed", () -> "申诉中".equals(text(appeal, R.id.tv_toolbar_title)));
        assertEquals("6", suspicious.orderStatus);

        OrderDetailActivity alipay = detail(backend.addOrder(user, "C3", 1000, "1", "1"));
        click(alipay, R.id.btn_go_refund);
        // For a pending Alipay order the same button reads "联系客服" and dials instead of refunding.
        assertEquals(Intent.ACTION_DIAL, shadowOf(alipay).getNextStartedActivity().getAction());

        // With a token the server does not know, the refund request is refused; the detail
        // finishes and asks MainActivity to log out.
        SharedUtils.setToken(app, "stale");
        OrderDetailActivity stale = detail(backend.addOrder(user, "C3", 1000, "2", "1"));
        click(stale, R.id.btn_go_refund);
        await("token refused", stale::isFinishing);
        assertEquals("logout", started(stale, MainActivity.class).getStringExtra("tag"));
    }

    @Test
    public void chooserShowsTheOrderAndCallsTheChosenListener() {
        OrderInfo order = info(backend.addOrder("0", "C", 1250, "2", "1"));
        MainActivity anchor = open(MainActivity.class, new Intent(app, MainActivity.class)).get();
        List<String> calls = new ArrayList<>();
        int[] buttons = {R.id.toping_tv, R.id.refunding_tv, R.id.close_open_blue_icon};
        for (int button : buttons) {
            // A new chooser is built for each button because every click dismisses it. The refund
            // listener is the second argument and the top-up listener the third.
            TopingChooseView chooser = new TopingChooseView(anchor, o -> calls.add("refund " + o.getOrderNo()),
                    o -> calls.add("topup " + o.getOrderNo()), order);
            chooser.showAtLocation(anchor.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            View content = chooser.getContentView();
            // 1250 is shown as "￥ 12.5", with a space after the sign.
            assertEquals("￥ 12.5", ((TextView) content.findViewById(R.id.top_sum_tv)).getText().toString());
            assertEquals(order.getOrderDate().substring(0, 19), ((TextView) content.findViewById(R.id.top_date_tv)).getText().toString());
            content.findViewById(button).performClick();
            assertFalse(chooser.isShowing());
        }
        // Top-up, then refund, in button order; the close icon only dismisses and adds no call.
        assertEquals("[topup " + order.getOrderNo() + ", refund " + order.getOrderNo() + "]", calls.toString());
    }
}
