/*
 * Generic result callback: an untyped result object on success, a message on failure.
 */
package com.welrator.yixing.callback;

public interface OptionCallBack {
    void success(Object o);
    void failed(String resMsg);
}
