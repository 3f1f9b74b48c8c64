/*
 * Delivers a received command string, or a failure code with an error message.
 */
package com.welrator.yixing.callback;

public interface WriteDataCallback {
    void receiveSuccess(String cmd);
    void receiveFailed(int code,String errorMsg);
}
