/*
 * Drives the card top-up screen against the backend and a CardReader. Each test logs in, seeds
 * orders with backend.addOrder, connects a reader holding a TransitCard and opens the screen. It
 * then checks the screen's texts, its order list and the statuses the backend ends up with. The
 * list is read and tapped by position. Order rows start at position 1, as the page-two check
 * shows: an 11-row list has its last order at position 11. Changes to the card on the reader are
 * checked after advancing the main looper's clock with idleFor.
 */
package com.welrator.yixing;

import android.content.Intent;
import android.widget.TextView;

import com.welrator.yixing.activity.OrderListActivity;
import com.welrator.yixing.activity.RechargeActivity;
import com.welrator.yixing.dialog.RechargeFailedDialog;
import com.welrator.yixing.model.OrderInfo;
import com.welrator.yixing.utils.SharedUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendServer;
import reader.CardReader;
import reader.TransitCard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card screen and topping up a card. */
public class RechargeTest extends AppCase {

    /**
     * Casts the adapter item at that position to OrderInfo; position 1 is the first order row.
     */
    private static OrderInfo row(RechargeActivity screen, int position) {
        return (OrderInfo) list(screen, R.id.lv_card_wait_recharge).getItemAtPosition(position);
    }

    private static void tap(RechargeActivity screen, int position) {
        // Clicks through the list's item listener without a real row view; the position is also
        // passed as the row id.
        list(screen, R.id.lv_card_wait_recharge).performItemClick(null, position, position);
    }

    private static TextView failureDialog(int id) {
        // Requires the newest dialog to be a RechargeFailedDialog that is showing, so a failure
        // dialog from an earlier tap that was closed does not count.
        await("failure dialog", () -> ShadowDialog.getLatestDialog() instanceof RechargeFailedDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void cardScreenShowsTheCardAndItsPendingOrdersAndWatchesTheCard() throws Exception {
        String no = "21400000000000010001";
        login("13900000001");
        String user = SharedUtils.getUserId(app);
        // The two payType 1 orders, in statuses 3 and 5, are added first, so they are the oldest;
        // ten status-1 orders follow.
        backend.addOrder(user, no, 2000, "1", "3");
        backend.addOrder(user, no, 2000, "1", "5");
        for (int i = 0; i < 10; i++) {
            backend.addOrder(user, no, 1000, "2", "1");
        }
        // The balance is in cents: 1250 is shown as 12.5, and type 0100 gives the first card type
        // name.
        CardReader reader = connectedReader("00:11:22:33:55:01", "YX207", "201800010001", new TransitCard("10001000", no, "0100", 1250));
        ActivityController<RechargeActivity> controller = cardScreen(reader);
        RechargeActivity screen = controller.get();
        assertEquals(no, text(screen, R.id.tv_card_no));
        assertEquals("12.5", text(screen, R.id.tv_card_balance));
        assertEquals("普通卡", text(screen, R.id.tv_card_type));
        // Twelve orders exist, but the backend pages ten at a time, newest first, so page one
        // holds the ten status-1 orders.
        assertEquals(10, rows(screen, R.id.lv_card_wait_recharge));

        // Scrolling to the end and pulling up loads page two, which adds a single row, the
        // status-5 order; the status-3 order is not listed at all.
        scroll(list(screen, R.id.lv_card_wait_recharge), 1);
        drag(screen.findViewById(R.id.lv_card_wait_recharge), 200, 20);
        await("page 2", () -> rows(screen, R.id.lv_card_wait_recharge) == 11);
        assertEquals("5", row(screen, 11).getOrderStatus());
        // An order added now is the newest, so a pull-down reload puts it at position 1 and brings
        // the list back to one page of ten.
        BackendServer.Order newest = backend.addOrder(user, no, 3000, "2", "1");
        scroll(list(screen, R.id.lv_card_wait_recharge), -1);
        drag(screen.findViewById(R.id.lv_card_wait_recharge), 20, 200);
        await("reloaded", () -> newest.orderNo.equals(row(screen, 1).getOrderNo()));
        assertEquals(10, rows(screen, R.id.lv_card_wait_recharge));

        // The record link opens OrderListActivity with the card number as its id extra.
        click(screen, R.id.tv_card_recharge_record);
        assertEquals(no, started(screen, OrderListActivity.class).getStringExtra("id"));

        // Two seconds with the same card leave the screen open. One second after the reader holds
        // a card with another first value but the same number, the screen is finishing and the
        // reader gets disconnected.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(screen.isFinishing());
        reader.card = new TransitCard("20002000", no, "0100", 1250);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        await("disconnected", () -> !reader.isConnected());
    }

    @Test
    public void withNoOrdersTheScreenSaysSoAndClosesWhenTheCardIsTakenOff() throws Exception {
        // Balance 0 and no orders: type 0200 gives the second type name, and the empty-list text
        // is shown.
        CardReader reader = connectedReader("00:11:22:33:55:02", "YX207", "201800010002", new TransitCard("10002000", "21400000000000010002", "0200", 0));
        login("13900000002");
        RechargeActivity screen = cardScreen(reader).get();
        assertEquals("学生卡", text(screen, R.id.tv_card_type));
        assertTrue(shown(screen, R.id.tv_no_data));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A null card on the reader means the card was taken off, and the screen finishes within a
        // second.
        reader.card = null;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingAPaidOrderTopsUpTheCard() throws Exception {
        String no = "21400000000000010003";
        TransitCard card = new TransitCard("10003000", no, "0100", 1250);
        CardReader reader = connectedReader("00:11:22:33:55:03", "YX207", "201800010003", card);
        login("13900000003");
        String user = SharedUtils.getUserId(app);
        // One status-1 order of 1000. After the tap the order reaches status 3, and the card goes
        // from 1250 to 2250, shown as 22.5.
        BackendServer.Order order = backend.addOrder(user, no, 1000, "2", "1");
        RechargeActivity screen = cardScreen(reader).get();
        tap(screen, 1);
        await("topped up", () -> "3".equals(order.orderStatus) && reader.shownAmount == 2250);
        assertEquals(2250, card.balance);
        assertEquals("22.5", text(screen, R.id.tv_card_balance));
        // Status-3 orders are not listed, so the finished order drops out and the empty text
        // returns.
        await("list reloaded", () -> shown(screen, R.id.tv_no_data));

        // the network drops before the next top-up is reported: the user is told
        backend.addOrder(user, no, 500, "2", "1");
        // The new 500 order appears only after a pull-down reload.
        drag(screen.findViewById(R.id.lv_card_wait_recharge), 20, 200);
        await("next order", () -> rows(screen, R.id.lv_card_wait_recharge) == 1);
        // Only the confirm path answers 503; the apply step still works. So the card is written to
        // 2250 + 500 = 2750, while the report of it is lost and a network-failure toast is shown.
        backend.down = "/yixing/recharge/confirm";
        tap(screen, 1);
        await("report lost", () -> card.balance == 2750 && toast().startsWith("网络请求失败"));
    }

    @Test
    public void aReaderWithoutACardShowsTheFailedRead() throws Exception {
        // A reader with no card on it. The screen is opened directly with device type 10 and the
        // reader's id as mac. It shows a timeout toast, raises no failure dialog and stays open.
        CardReader reader = connectedReader("00:11:22:33:55:05", "YX207", "201800010005", null);
        login("13900000005");
        RechargeActivity screen = open(RechargeActivity.class, new Intent(app, RechargeActivity.class)
                .putExtra("deviceType", "10").putExtra("mac", reader.id)).get();
        assertEquals("指令超时", toast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof RechargeFailedDialog);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aRefusedWriteReportsFailureAndTheDialogOffersRefundOrCall() throws Exception {
        String no = "21400000000000010004";
        TransitCard foreign = new TransitCard("10004000", no, "0100", 500);
        // The card's key no longer matches TransitCard.ISSUER_KEY, which the backend uses for the
        // load MAC. The write is refused and the balance stays at 500.
        foreign.key = "another issuer";
        CardReader reader = connectedReader("00:11:22:33:55:04", "YX207", "201800010004", foreign);
        login("13900000004");
        BackendServer.Order alipay = backend.addOrder(SharedUtils.getUserId(app), no, 1000, "1", "1");
        BackendServer.Order wechat = backend.addOrder(SharedUtils.getUserId(app), no, 1000, "2", "1");
        RechargeActivity screen = cardScreen(reader).get();

        // Position 1 is the payType 2 order, because it was added last. The refused write is
        // reported as result 01, which puts the order back to status 1.
        tap(screen, 1);
        await("reported 01", () -> "1".equals(wechat.orderStatus));
        assertEquals(500, foreign.balance);
        TextView refund = failureDialog(R.id.tv_call);
        assertEquals("退款", refund.getText().toString());
        // Refund moves the order from status 1 to 4, which takes it off the list and leaves the
        // other order alone at position 1.
        refund.performClick();
        await("refunded", () -> "4".equals(wechat.orderStatus) && rows(screen, R.id.lv_card_wait_recharge) == 1);

        // A card with another number stops the tap at the card check and the order keeps status 1.
        // This time the dialog's button offers a call, which starts ACTION_DIAL.
        reader.card = new TransitCard("10004001", "21400000000000019999", "0100", 500);
        tap(screen, 1);
        await("same-card check", () -> "卡信息不符".equals(toast()));
        TextView call = failureDialog(R.id.tv_call);
        assertEquals("联系客服", call.getText().toString());
        call.performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());
        assertEquals("1", alipay.orderStatus);

        // a card that refuses the PIN check before the load
        foreign.pin = "000000";
        reader.card = foreign;
        tap(screen, 1);
        await("refused", () -> "充值失败操作失败".equals(toast()));
        assertFalse(screen.dialog.isShowing());
        assertEquals("联系客服", failureDialog(R.id.tv_call).getText().toString());
    }
}
