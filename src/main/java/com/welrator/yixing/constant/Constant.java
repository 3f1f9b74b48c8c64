/*
 * Holds shared static constants: action and key strings, numeric reply codes and fixed
 * identifiers, all read directly by other classes.
 */
package com.welrator.yixing.constant;

public class Constant {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String SHARE_PREFERENCE_NAME = "taoDuTong";

    public static final String BLE_SCANBLE_FINDCARD = "action.ble.findcard";
    public static final String BLE_CONNECTSTATE_CHANGE = "action.ble.connect.change";
    public static final String BLE_SCANBLE_SENDAPDU = "action.ble.sendapdu";
    public static final String BLE_SCANBLE_DEVICE = "action.ble.scan.device";
    public static final String SCAN_BLE_DEVICE_KEY = "scanBleDevice";
    /**
     * Reply result codes share one numeric space, so a new code must not reuse any of 200, 255,
     * 300, 404 or 503.
     */
    public static final int BLE_RECIVE_CODE_SUCCESS = 200;//成功
    public static final int BLE_RECIVE_CODE_DEVICEERROR = 255;//设备错误
    public static final int BLE_RECIVE_CODE_COMMERRER = 503;//无效通讯
    public static final int BLE_RECIVE_CODE_OPERERROR = 404;//操作失败
    public static final int BLE_RECIVE_CODE_DELAY = 300;
    public static final String BLE_RECIVE_CODE_KEY = "code";
    public static final String BLE_RECIVE_MSG_KEY = "msg";
    public static final String BLE_RECIVE_DATA_KEY = "data";

    public static final String POS_ID = "112233445566";

}
