/*
 * Checks, case by case, the rules the screens rely on: phone and digit checks and money arithmetic
 * in CommUtils, hex conversion in ByteUtil, result parsing in PayResult, the broadcast id in a
 * scan record, and how the pull-to-refresh list numbers its rows and fires its pull callbacks.
 * Only the last test opens an activity, and only to host the list view.
 */
package com.welrator.yixing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welrator.pulltorefresh.PullToRefreshBase;
import com.welrator.pulltorefresh.PullToRefreshListView;
import com.welrator.yixing.activity.MainActivity;
import com.welrator.yixing.model.ExpandDevice;
import com.welrator.yixing.model.PayResult;
import com.welrator.yixing.utils.ByteUtil;
import com.welrator.yixing.utils.CommUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of the utilities, models and list view that the screens rest on. */
public class RulesTest extends AppCase {

    @Test
    public void commUtilsChecksAndArithmetic() {
        // A mobile number has exactly 11 digits. Numbers starting 13 and 19 pass, 12 fails, and so
        // do 10 and 12 digits.
        assertTrue(CommUtils.isMobile("13912345678"));
        assertTrue(CommUtils.isMobile("19912345678"));
        assertFalse(CommUtils.isMobile("12912345678"));
        assertFalse(CommUtils.isMobile("1391234567"));
        assertFalse(CommUtils.isMobile("139123456789"));
        assertTrue(CommUtils.isNumeric("0123456789"));
        assertFalse(CommUtils.isNumeric("12345A"));
        // An empty string does not count as numeric.
        assertFalse(CommUtils.isNumeric(""));
        // Whole values lose their .0, and 1000 - 25.5 comes out as 974.5.
        assertEquals("12.5", CommUtils.formatFloat(12.5));
        assertEquals("15", CommUtils.formatFloat(15.0));
        assertEquals("974.5", CommUtils.formatFloat(1000 - 25.5));
        // Results carry no trailing zeros: 3000.0 / 1 at scale 0 gives 3000, 1000 * 0.01 gives 10,
        // and 1011 * 0.01 keeps 10.11.
        assertEquals("3000", CommUtils.divide("3000.0", "1", 0));
        assertEquals("10", CommUtils.multiply("1000", "0.01"));
        assertEquals("10.11", CommUtils.multiply("1011", "0.01"));
    }

    @Test
    public void byteUtilConvertsHexBothWays() {
        // Hex input is read in either case, and output is always upper case.
        assertArrayEquals(new byte[]{0x42, 0x10, (byte) 0xB6, 0x5c}, ByteUtil.hexStr("4210b65C"));
        assertEquals("4210B65C", ByteUtil.byte2HexStr(new byte[]{0x42, 0x10, (byte) 0xB6, 0x5c}));
        // Zeros are added on the left up to the given length; a string already longer than that
        // comes back unchanged.
        assertEquals("0000002F", ByteUtil.appendLengthForMessage("2F", 8));
        assertEquals("123", ByteUtil.appendLengthForMessage("123", 2));
        // Eight F's read as the unsigned 4294967295, not as -1.
        assertEquals(0xFFFFFFFFL, ByteUtil.pasLong("FFFFFFFF"));
    }

    @Test
    public void payResultReadsAlipaysStatus() {
        // The status is taken from resultStatus={...} wherever it sits in the string, and a null
        // string gives a null status.
        assertEquals("9000", new PayResult("resultStatus={9000};memo={};result={out_trade_no=1&success=\"true\"}").getResultStatus());
        assertEquals("6001", new PayResult("memo={cancelled};resultStatus={6001};result={}").getResultStatus());
        assertNull(new PayResult(null).getResultStatus());
    }

    @Test
    public void expandDeviceReadsTheBroadcastMacFromManufacturerData() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:88:01");
        byte[] record = {2, 0x01, 0x06, 3, 0x03, 0x60, 0x0A, 9, (byte) 0xFF, 0x34, 0x12, 0x20, 0x18, 0x00, 0x04, 0x00, 0x01, 0, 0};
        ExpandDevice expand = new ExpandDevice(device, -50, record);
        assertEquals("201800040001", expand.getBroadcastMac());
        // getMacAddress is the Bluetooth device's own address, while getBroadcastMac comes from
        // the advertising record.
        assertEquals("00:11:22:33:88:01", expand.getMacAddress());
        // A record holding only the flags entry yields no broadcast MAC, so null comes back rather
        // than an exception.
        assertNull(new ExpandDevice(device, -50, new byte[]{2, 0x01, 0x06, 0, 0}).getBroadcastMac());
    }

    @Test
    public void pullToRefreshListHasAHeaderRowAndPullsAsItsModeAllows() {
        MainActivity host = open(MainActivity.class, new Intent(app, MainActivity.class)).get();
        // A bare list view built in code and set as the content, with a two-item adapter.
        PullToRefreshListView view = new PullToRefreshListView(host, null);
        host.setContentView(view);
        List<String> calls = new ArrayList<>();
        view.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
        view.setOnItemClickListener((parent, row, position, id) -> calls.add("row " + parent.getItemAtPosition(position)));
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("down");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("up");
            }
        });
        idle();
        // The wrapped ListView is the view's first child. Position 0 is its header, so position 1
        // gives item a.
        ListView list = (ListView) view.getChildAt(0);
        list.performItemClick(null, 1, 1);
        // With PULL_FROM_END the downward drag fires nothing and the upward drag fires up.
        // onRefreshComplete ends that refresh, so under BOTH a downward drag then fires down.
        view.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        drag(view, 20, 200);
        drag(view, 200, 20);
        view.onRefreshComplete();
        view.setMode(PullToRefreshBase.Mode.BOTH);
        drag(view, 20, 200);
        assertEquals("[row a, up, down]", calls.toString());
    }
}
