/*
 * User id and token with getters only; nothing in this class sets them.
 */
package com.welrator.yixing.model;

public class LoginInfo {
    private String id;
    private String userToken;

    public String getId() {
        return id;
    }

    public String getUserToken() {
        return userToken;
    }
}
