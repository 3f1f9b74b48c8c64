/*
 * Wraps the bound BleService as a singleton that frames hex commands for a node into packets and
 * runs multi-step card exchanges. getInstance binds the service through the application context,
 * and until onServiceConnected sets mService every public method except isConnect throws.
 * writeData splits a long command into numbered packets; the blocking variant sleeps between them
 * and returns the last reply, while the callback variant sends the rest on timers. getCardInfo
 * fills a shared CardInfo that initTopUp and topUp then extend, so it must run first.
 */
package com.welrator.yixing.business;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.welrator.yixing.callback.ConnectCallback;
import com.welrator.yixing.callback.OptionCallBack;
import com.welrator.yixing.callback.WriteDataCallback;
import com.welrator.yixing.constant.Constant;
import com.welrator.yixing.model.CardInfo;
import com.welrator.yixing.service.BleService;
import com.welrator.yixing.utils.ByteUtil;

import java.util.Timer;
import java.util.TimerTask;

public class BleBusiness {

    /**
     * Static application context set by getInstance before construction, because the constructor
     * binds BleService through it.
     */
    private static Context mContext;
    private BleService mService;
    private static BleBusiness mBleBusiness;

    private Object mBackLock;

    /**
     * Shared by the card operations: getCardInfo replaces it, while initTopUp and topUp add to it.
     */
    private CardInfo cardInfo;

    private BleBusiness() {
        if (mContext != null) {
            Intent intent = new Intent(mContext, BleService.class);
            mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        }
    }

    public static synchronized BleBusiness getInstance(Context ctx) {
        // bindService answers asynchronously, so mService stays null until onServiceConnected; a
        // call in that window builds another instance and binds again.
        if (mBleBusiness == null || mBleBusiness.mService == null) {
            mContext = ctx.getApplicationContext();
            mBleBusiness = new BleBusiness();
        }
        return mBleBusiness;
    }

    /**
     * Like the wrappers below, an unbound service throws, while an error inside the service is
     * logged and turned into a fallback value, here -1.
     */
    public int getBluetoothState() throws Exception {
        if (mService == null) {
            throw new Exception("蓝牙服务绑定出错");
        }
        try {
            return mService.checkBlueToothEnable();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public boolean startScanBle() throws Exception {
        if (mService == null) {
            throw new Exception("蓝牙服务绑定出错");
        }
        try {
            return mService.scan();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void stopScanBle() throws Exception {
        if (mService == null) {
            throw new Exception("蓝牙服务绑定出错");
        }
        try {
            mService.stopScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other wrappers, service errors are rethrown to the caller after logging.
     */
    public void connectDevice(String deviceAddress, ConnectCallback connectCallback) throws Exception {
        if (mService == null) {
            throw new Exception("蓝牙服务绑定出错");
        }

        try {
            mService.connectDeveice(deviceAddress, connectCallback);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public boolean disConnectDevice() throws Exception {
        if (mService == null) {
            throw new Exception("蓝牙服务绑定出错");
        }
        try {
            return mService.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public int getConnectState() throws Exception {
        if (mService == null) {
            throw new Exception("蓝牙服务绑定出错");
        }
        try {
            return mService.getConnectState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The only wrapper that never throws: no service or any error reads as not connected.
     */
    public boolean isConnect() {
        if (mService == null) {
            Log.e("000000", "mService is null");
            return false;
        }
        try {
            Log.e("000000", "mService not is null");
            return mService.isConnect();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void findCard(int cardType, String nodeNo, WriteDataCallback writeDataCallback) throws Exception {
        if (mService == null) {
            throw new Exception("蓝牙服务绑定出错");
        }
        // cardType is appended in decimal after "B60", so nodeNo "01" with cardType 1 gives
        // "4201B601".
        mService.writeData(ByteUtil.hexStr("42"+nodeNo+"B60"+cardType), writeDataCallback);
    }

    public String findCard(int cardType, String nodeNo) throws Exception {
        if (mService == null) {
            throw new Exception("蓝牙服务绑定出错");
        }
        // Same frame as the callback variant, but returns the service's reply string.
        return mService.writeDataIncludeReturn(ByteUtil.hexStr("42"+nodeNo+"B60"+cardType));
    }






    public void writeData(String data, String nodeNo, WriteDataCallback writeDataCallback) throws Exception {
        if (mService != null) {
            int cmdLen = data.length();
            // The command is hex text, two characters per byte, so an odd length throws.
            if (cmdLen % 2 == 0) {

                // Byte count of the whole command: "00B085001E" has 10 characters, giving 5,
                // written as "05".
                String dateLeng = Integer.toHexString(cmdLen / 2);
                //补齐2个字符
                dateLeng = ByteUtil.appendLengthForMessage(dateLeng, 2);

                //指令超过30个字符需要分包（首包）
                if (cmdLen > 30) {
                    // The first packet is always numbered 01 and is the only one carrying the
                    // length byte; it takes 30 characters, and the remainder goes to sendDate
                    // starting at number 2.
                    int packTotal = 1;
                    //总包数-两位
                    String packageNumlast = Integer.toHexString(packTotal);
                    packageNumlast = ByteUtil.appendLengthForMessage(packageNumlast, 2);
                    String dataSend = data.substring(0, 30);// 前30个字符

                    mService.writeData(ByteUtil.hexStr("42"+nodeNo+"B8" + packageNumlast + dateLeng + dataSend), writeDataCallback);
                    data = data.substring(30);
                    sendDate(nodeNo,data,2, writeDataCallback);
                }else{
                    // Up to 30 characters fit in one packet: "42", nodeNo, "B8", packet 01,
                    // length, then the data.
                    mService.writeData(ByteUtil.hexStr("42"+nodeNo+"B801"+ dateLeng + data), writeDataCallback);
                }


            } else {
                throw new Exception("指令长度有误");
            }
        } else {
            throw new Exception("蓝牙服务绑定出错");
        }
    }
    /**
     * Same framing as above, but packets are written in turn on the calling thread and only the
     * reply to the last packet is returned; the first packet's write result is not used.
     */
    public String writeData(String data, String nodeNo) throws Exception {
        if (mService != null) {
            int cmdLen = data.length();
            if (cmdLen % 2 == 0) {

                String dateLeng = Integer.toHexString(cmdLen / 2);
                //补齐2个字符
                dateLeng = ByteUtil.appendLengthForMessage(dateLeng, 2);

                //指令超过30个字符需要分包（首包）
                if (cmdLen > 30) {
                    int packTotal = 1;
                    //总包数-两位
                    String packageNumlast = Integer.toHexString(packTotal);
                    packageNumlast = ByteUtil.appendLengthForMessage(packageNumlast, 2);
                    String dataSend = data.substring(0, 30);// 前30个字符

                    mService.writeData(ByteUtil.hexStr("42"+nodeNo+"B8" + packageNumlast + dateLeng + dataSend));
                    data = data.substring(30);
                    return sendDate(nodeNo,data,2);
                }else{
                    return mService.writeDataIncludeReturn(ByteUtil.hexStr("42"+nodeNo+"B801"+ dateLeng + data));
                }


            } else {
                throw new Exception("指令长度有误");
            }

        } else {
            throw new Exception("蓝牙服务绑定出错");
        }
    }

    /**
     * Each full packet carries 32 characters, and packageNum is raised before writing, so each
     * packet is labelled with the previous value. With 70 characters left and packageNum 2 it
     * sends 02 and 03 with 32 characters each, then returns the reply to 04 carrying the last 6.
     */
    private String sendDate(String nodeNo,String data,int packageNum) throws Exception{
            // A 5 ms pause precedes every packet after the first.
            Thread.sleep(5);
            while (data.length() > 32) {
                try {
                    packageNum = packageNum + 1;
                    mService.writeData(ByteUtil.hexStr("42"+nodeNo+"B8" + ByteUtil.appendLengthForMessage(Integer.toHexString(packageNum-1), 2) + data.substring(0, 32)));
                    data = data.substring(32);
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            return mService.writeDataIncludeReturn(ByteUtil.hexStr("42"+nodeNo+"B8" + ByteUtil.appendLengthForMessage(Integer.toHexString(packageNum), 2) + data));

    }


    /**
     * Each call schedules one packet on its own Timer and then recurses for the rest. Errors go to
     * receiveFailed with code Constant.BLE_RECIVE_CODE_COMMERRER.
     */
    private void sendDate(final String nodeNo, final String data, final int packageNum, final WriteDataCallback writeDataCallback) {
        final String packageNumlast = ByteUtil.appendLengthForMessage(Integer.toHexString(packageNum), 2);
        final Timer timer = new Timer();
        TimerTask tasks = new TimerTask() {
            @Override
            public void run() {
                // One packet per timer, so its thread ends after this run.
                timer.cancel();
                try {
                    if (data.length() > 32) {
                        mService.writeData(ByteUtil.hexStr("42"+nodeNo+"B8" + packageNumlast
                                + data.substring(0, 32)), writeDataCallback);
                        // The next call builds its own Timer, so packets go out about 100 ms
                        // apart: 70 characters from number 2 send 02, 03 and then 04 with the last
                        // 6 characters.
                        sendDate(nodeNo, data.substring(32), packageNum + 1, writeDataCallback);
                    } else {
                        mService.writeData(ByteUtil.hexStr("42"+nodeNo+"B8" + packageNumlast
                                + data), writeDataCallback);
                    }
                } catch (Exception e) {
                    writeDataCallback.receiveFailed(Constant.BLE_RECIVE_CODE_COMMERRER, e.getMessage());
                }

            }
        };
        // The first remaining packet also waits 100 ms after the 01 packet that writeData already
        // wrote.
        timer.schedule(tasks, 100);
    }



    public void sendBACmd(String nodeNo,int amount, WriteDataCallback writeDataCallback) throws Exception {
        if (mService == null) {
            throw new Exception("蓝牙服务绑定出错");
        }
        if (amount >= 0) {
            // amount goes in as hex padded to eight characters, so 100 becomes "64" in an
            // eight-character field; zero is accepted, negatives throw.
            mService.writeData(ByteUtil.hexStr("42" + nodeNo + "BA" + ByteUtil.appendLengthForMessage(Integer.toHexString(amount),8)), writeDataCallback);
        }else{
            throw new Exception("金额有误");
        }
    }
    public String sendBACmd(String nodeNo,int amount) throws Exception {
        if (mService == null) {
            throw new Exception("蓝牙服务绑定出错");
        }
        if (amount >= 0) {
            // Same command, returning the service's reply.
            return mService.writeDataIncludeReturn(ByteUtil.hexStr("42" + nodeNo + "BA" + ByteUtil.appendLengthForMessage(Integer.toHexString(amount),8)));
        }else{
            throw new Exception("金额有误");
        }

    }

    /**
     * cardInfo is replaced on each call, and initTopUp and topUp both require it, so this method
     * must run first. A failure of the first command is reported and ends the call; otherwise the
     * second command chain reports to optionCallBack.
     */
    public void getCardInfo(final String nodeNo, final OptionCallBack optionCallBack) throws Exception {
        if (mService == null) {
            throw new Exception("蓝牙服务绑定出错");
        }
        // A fresh object each call, so fields set by an earlier initTopUp or topUp are dropped.
        cardInfo = new CardInfo();
        writeData("00B085001E", nodeNo,new WriteDataCallback() {
            @Override
            public void receiveSuccess(String msg) {

                // Fields are cut at fixed character offsets, so a reply shorter than 36 characters
                // makes substring throw here.
                cardInfo.setCityCode(msg.substring(4, 8));//城市代码
                cardInfo.setDeposit(msg.substring(30, 32));//押金
                cardInfo.setCardNo(msg.substring(8, 28));//卡号
                cardInfo.setmCardType(msg.substring(32, 34));// 主类型
                cardInfo.setsCardType(msg.substring(34, 36));// 子类型

            }

            @Override
            public void receiveFailed(int code, String msg) {
                optionCallBack.failed(msg);
            }
        });
        // The single-packet read above has answered by now; without a card number it failed.
        if (cardInfo.getCardNo() == null) {
            return;
        }

        // This command only starts a chain: its success sends "805c000204", and that reply's first
        // eight characters become the balance before success is reported.
        writeData("00A40000023F01", nodeNo,new WriteDataCallback() {
            @Override
            public void receiveSuccess(String msg) {

                try {
                    writeData("805c000204", nodeNo, new WriteDataCallback() {
                        @Override
                        public void receiveSuccess(String msg) {
                            String balanceHex = msg.substring(0, 8);
                            // The ByteUtil.pasLong result is stored as a decimal string, and the
                            // filled CardInfo goes to optionCallBack.
                            long balance = ByteUtil.pasLong(balanceHex);
                            cardInfo.setCardBlance("" + balance);
                            optionCallBack.success(cardInfo);
                        }


                        @Override
                        public void receiveFailed(int code, String msg) {
                            optionCallBack.failed(msg);
                        }
                    });
                } catch (Exception e) {
                    // If the follow-up cannot be sent, optionCallBack is told so.
                    e.printStackTrace();
                    optionCallBack.failed(e.getMessage());
                }
            }

            @Override
            public void receiveFailed(int code, String msg) {
                optionCallBack.failed(msg);
            }
        });

    }

    /**
     * Rejects zero or negative money, a posId not exactly 12 characters, or no prior getCardInfo;
     * the two-step chain then reports through optionCallBack.
     */
    public void initTopUp(final String nodeNo, final int money, final String posId, final OptionCallBack optionCallBack) throws Exception {
        if (mService == null) {
            throw new Exception("蓝牙服务绑定出错");
        }
        if (money <= 0) {
            throw new Exception("金额有误");
        }
        if (posId.length() != 12) {
            throw new Exception("posid有误");
        }
        if (cardInfo == null) {
            throw new Exception("卡所属部门未知");
        }
        writeData("0020000003123456", nodeNo,new WriteDataCallback() {
            @Override
            public void receiveSuccess(String msg) {

                try {
                    writeData(
                            "805000" + "02" + "0B" + "01" + ByteUtil.appendLengthForMessage(Integer.toHexString(money),8)+ posId+"10", nodeNo, new WriteDataCallback() {
                                @Override
                                public void receiveSuccess(String msg) {
                                    // The reply is cut at fixed offsets up to 32 characters, so a
                                    // shorter one makes substring throw.
                                    cardInfo.setCardBlance("" + ByteUtil.pasLong(msg.substring(0, 8)));// 余额
                                    cardInfo.setCardTranSeq(msg.substring(8, 12));// 交易序号
                                    cardInfo.setMacVersion(msg.substring(12, 14));// 密钥版本标志
                                    cardInfo.setAlglnd(msg.substring(14, 16));// 算法标识
                                    cardInfo.setRandomNum(msg.substring(16, 24));// 随机码
                                    cardInfo.setMac1(msg.substring(24, 32));// Mac1

                                    optionCallBack.success(cardInfo);
                                }


                                @Override
                                public void receiveFailed(int code, String msg) {
                                    optionCallBack.failed(msg);
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    optionCallBack.failed(e.getMessage());
                }

            }

            @Override
            public void receiveFailed(int code, String msg) {

                optionCallBack.failed(msg);

            }
        });



    }

    /**
     * Needs cardInfo from getCardInfo; time and tac go between "805200000B" and "04" as given, and
     * the reply's first eight characters become the card's TAC.
     */
    public void topUp(final String nodeNo, final String time, final String tac, final OptionCallBack optionCallBack) throws Exception {
        if (mService == null) {
            throw new Exception("蓝牙服务绑定出错");
        }
        if (cardInfo == null) {
            throw new Exception("圈存失败");
        }
        writeData("805200000B" + time + tac + "04", nodeNo,new WriteDataCallback() {
            @Override
            public void receiveSuccess(String msg) {
                cardInfo.setTac(msg.substring(0, 8));
                optionCallBack.success(cardInfo);
            }

            @Override
            public void receiveFailed(int code, String msg) {
                optionCallBack.failed(msg);
            }
        });
    }


    /**
     * 连接BLE服务
     */
    private ServiceConnection conn = new ServiceConnection() {

        // Clears the service reference, so later calls throw until getInstance sees the null and
        // rebinds.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only after this callback do the wrappers work; the binder is cast to
            // BleService.LocalBinder to reach the service.
            mService = ((BleService.LocalBinder) service).getService();
        }
    };


}
