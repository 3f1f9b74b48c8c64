/*
 * Pairs each BLE connection state or failure with an integer code and a Chinese message. States
 * use zero and negative codes; failures use positive codes.
 */
package com.welrator.yixing.constant;

/**
 * BleService's connection states and its connection errors (positive codes are failures), and the
 * codes of BleService.checkBlueToothEnable.
 */
public enum BleError {
    STATE_DISCONNECT(0, "未连接"),
    STATE_CONNECTING(-1, "正在连接"),
    STATE_CONNECTED(-2, "已连接"),
    STATE_SERVICE_DISCOVERY(-3, "已发现服务"),
    STATE_CONNECTED_AND_READY(-4, "连接就绪"),
    SERVICE_DISCOVERY_NOT_STARTED(1, "服务发现未启动"),
    SERVICE_NOT_FOUND(2, "未找到蓝牙服务"),
    CHARACTERISTICS_NOT_FOUND(3, "未找到蓝牙特征"),
    NO_ADAPTER(101, "设备没有蓝牙适配器"),
    BLE_NOT_SUPPORTED(102, "设备不支持低功耗蓝牙"),
    BLUETOOTH_DISABLED(103, "请打开蓝牙");

    private final int errorCode;
    private final String errorMsg;

    BleError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Searches the codes in order. A code no constant has, such as 7, gives the generic prefix
     * followed by 7.
     */
    public static String getErrorMsgByCode(int code) {
        for (BleError error : values()) {
            if (error.errorCode == code) {
                return error.errorMsg;
            }
        }
        return "蓝牙错误:" + code;
    }
}
