/*
 * Reports the number of a found card, or a failure code and error text.
 */
package com.welrator.yixing.callback;

public interface FindCardCallback {
    void findCardSuccess(String cardNo);
    void findCardFailed(int code,String error);
}
