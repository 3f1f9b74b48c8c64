/*
 * Reports whether a connection attempt succeeded, or its error text on failure.
 */
package com.welrator.yixing.callback;

public interface ConnectCallback {
    void connectSuccess();
    void connectFailed(String error);
}
