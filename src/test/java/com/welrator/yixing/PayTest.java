/*
 * Runs a card top-up end to end: a connected reader and card, the card screen, the pay screen, a
 * payment, and the load onto the card. payScreen sets up the shared fields and opens the pay
 * screen with the intent the card screen's recharge button produced. paidOrderIsToppedUp marks the
 * newest backend order paid, delivers the pay screen's result back to the card screen, and waits
 * for the card balance to rise. Alipay answers the pay screen directly, while WeChat answers
 * through WXPayEntryActivity and is only acted on when the pay screen resumes. A last test checks
 * which preset sums the pay screen allows for a given balance.
 */
package com.welrator.yixing;

import android.content.Intent;
import android.widget.CheckedTextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welrator.yixing.activity.PayActivity;
import com.welrator.yixing.activity.RechargeActivity;
import com.welrator.yixing.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import reader.CardReader;
import reader.TransitCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paying for a top-up with Alipay or WeChat, unpaid and paid. */
public class PayTest extends AppCase {

    /**
     * Set by payScreen and read by paidOrderIsToppedUp, so payScreen must run first in each test.
     */
    private ActivityController<RechargeActivity> screen;
    private TransitCard card;
    private CardReader reader;

    /** The card screen of a logged-in user, and the pay screen its recharge button opens. */
    private ActivityController<PayActivity> payScreen(String phone, String address, String id, String no) throws Exception {
        // The card's UID is the terminal id minus its first four characters; 201800020001 gives
        // 00020001. The starting balance is 1250.
        card = new TransitCard(id.substring(4), no, "0100", 1250);
        reader = connectedReader(address, "YX210", id, card);
        login(phone);
        screen = cardScreen(reader);
        click(screen.get(), R.id.btn_recharge);
        Intent pay = started(screen.get(), PayActivity.class);
        // The pay intent carries the card's balance as a string, its card number and the reader's
        // terminal id.
        assertEquals("1250", pay.getStringExtra("balance"));
        assertEquals(no, pay.getStringExtra("cardId"));
        assertEquals(id, pay.getStringExtra("terminalId"));
        return open(PayActivity.class, pay);
    }

    /** Paid: the provider's notice reaches the server and the card screen tops up the new order. */
    private void paidOrderIsToppedUp(Intent back, int amount) {
        assertTrue(back.getBooleanExtra("isSuccess", false));
        BackendServer.Order order = backend.lastOrder();
        assertEquals(amount, order.amount);
        // Marks the order paid on the server before the card screen sees the result, so its top-up
        // finds a paid order.
        backend.paid(order.orderNo);
        screen.newIntent(back);
        await("topped up", () -> "3".equals(order.orderStatus) && card.balance == 1250 + amount);
        // The new balance is shown in yuan; 1250 + 3000 gives 4250 / 100.0 = 42.5.
        assertEquals(String.valueOf((1250 + amount) / 100.0), text(screen.get(), R.id.tv_card_balance));
    }

    @Test
    public void alipayUnpaidToastsAndStaysThenPaidTopsUpTheCard() throws Exception {
        PayActivity pay = payScreen("13700000001", "00:11:22:33:66:01", "201800020001", "21400000000000020001").get();
        click(pay, R.id.check_alipay);
        click(pay, R.id.sum_30);
        click(pay, R.id.btn_pay);
        // The Alipay call is unpaid by default: a failure toast, and the pay screen stays open.
        await("unpaid", () -> "支付宝支付失败".equals(toast()));
        assertFalse(pay.isFinishing());
        assertEquals(3000, backend.lastOrder().amount);
        // The order is created on the server before paying, so it exists even when the payment
        // fails.
        assertEquals("1", backend.lastOrder().payType);

        // Makes the next Alipay call report paid; the pay screen then finishes and returns to the
        // card screen.
        PayTask.setNextPaid();
        click(pay, R.id.btn_pay);
        await("paid", pay::isFinishing);
        paidOrderIsToppedUp(started(pay, RechargeActivity.class), 3000);
    }

    @Test
    public void wechatAnswersThroughItsEntryActivityUnpaidThenPaid() throws Exception {
        ActivityController<PayActivity> controller = payScreen("13700000002", "00:11:22:33:66:02", "201800020002", "21400000000000020002");
        PayActivity pay = controller.get();
        click(pay, R.id.btn_pay);
        await("WeChat answered", () -> shadowOf(pay).peekNextStartedActivity() != null);
        // Delivers WeChat's answer by building the entry activity from the intent the pay screen
        // started. It toasts the result and finishes at once.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, started(pay, WXPayEntryActivity.class)).create().get();
        assertTrue(entry.isFinishing());
        assertEquals("微信支付失败", toast());
        // The pay screen acts on the WeChat result only when it resumes; unpaid, it stays open.
        controller.pause().resume();
        idle();
        assertFalse(pay.isFinishing());
        assertEquals("2", backend.lastOrder().payType);

        WXAPIFactory.setNextPaid();
        click(pay, R.id.btn_pay);
        await("WeChat answered", () -> shadowOf(pay).peekNextStartedActivity() != null);
        // The paid answer is delivered the same way, and the resume that follows finishes the pay
        // screen.
        Robolectric.buildActivity(WXPayEntryActivity.class, started(pay, WXPayEntryActivity.class)).create();
        controller.pause().resume();
        idle();
        assertTrue(pay.isFinishing());
        paidOrderIsToppedUp(started(pay, RechargeActivity.class), 1000);
    }

    @Test
    public void amountsAboveWhatTheCardMayHoldCannotBeChosen() {
        PayActivity pay = open(PayActivity.class, new Intent(app, PayActivity.class)
                .putExtra("balance", "95500").putExtra("cardId", "1").putExtra("terminalId", "1")).get();
        // The cap is 100000: 100000 - 95500 = 4500, i.e. 45 yuan left.
        assertEquals("本卡还可充值45元", text(pay, R.id.tv_can_recharge_num));
        int[] sums = {R.id.sum_10, R.id.sum_30, R.id.sum_50, R.id.sum_100, R.id.sum_200, R.id.sum_300};
        for (int i = 0; i < sums.length; i++) {
            CheckedTextView sum = pay.findViewById(sums[i]);
            // Only the 10 and 30 sums fit under 45 yuan; none is checked, since the default 10 is
            // not preselected here.
            assertEquals("sum " + i, i < 2, sum.isClickable());
            assertFalse(sum.isChecked());
        }
        PayActivity roomy = open(PayActivity.class, new Intent(app, PayActivity.class)
                .putExtra("balance", "0").putExtra("cardId", "1").putExtra("terminalId", "1")).get();
        // With room for every sum, 10 is checked by default and 300 can be chosen.
        assertTrue(((CheckedTextView) roomy.findViewById(R.id.sum_10)).isChecked());
        assertTrue(roomy.findViewById(R.id.sum_300).isClickable());
    }
}
