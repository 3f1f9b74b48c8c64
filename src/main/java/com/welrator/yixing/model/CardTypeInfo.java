/*
 * Card type string with a getter only, so nothing in this class sets it.
 */
package com.welrator.yixing.model;

public class CardTypeInfo {
    private String cardType;

    public String getCardType() {
        return cardType;
    }
}
