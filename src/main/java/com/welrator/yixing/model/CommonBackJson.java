package com.welrator.yixing.model;

/**
 * The servers' answer: status "0" for success, "29999" for a token that is no longer valid.
 */
public class CommonBackJson<T> {
    private String status;
    private String message;
    private T obj;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getObj() {
        return obj;
    }
}
