package com.welrator.yixing.model;

/**
 * The server's answer to a top-up request: the MAC2 that the card's credit for load needs.
 */
public class Request2061 {
    private String qbmac2;

    public String getQbmac2() {
        return qbmac2;
    }
}
