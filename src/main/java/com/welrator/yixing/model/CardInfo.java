/*
 * Plain holder for the fields read from the card, plus the values of a load exchange: the random
 * number, MAC1 and TAC. Setters fill it one field at a time. City code, deposit, MAC version and
 * alglnd have setters but no getters.
 */
package com.welrator.yixing.model;

/**
 * What BleBusiness reads off the card; every value is hex text but the balance, which is decimal
 * fen.
 */
public class CardInfo {
    /**
     * Every field stays null until its setter runs, because no constructor fills any of them.
     */
    private String cityCode;
    private String cardNo;
    private String deposit;
    private String mCardType;
    private String sCardType;
    private String cardBlance;
    /**
     * Hex text, so a number comes from base-16 parsing; for example, "000A" is 10.
     */
    private String cardTranSeq;
    private String macVersion;
    private String alglnd;
    private String randomNum;
    private String mac1;
    private String tac;

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setDeposit(String deposit) {
        this.deposit = deposit;
    }

    public String getmCardType() {
        return mCardType;
    }

    public void setmCardType(String mCardType) {
        this.mCardType = mCardType;
    }

    public String getsCardType() {
        return sCardType;
    }

    public void setsCardType(String sCardType) {
        this.sCardType = sCardType;
    }

    public String getCardBlance() {
        return cardBlance;
    }

    public void setCardBlance(String cardBlance) {
        this.cardBlance = cardBlance;
    }

    public String getCardTranSeq() {
        return cardTranSeq;
    }

    public void setCardTranSeq(String cardTranSeq) {
        this.cardTranSeq = cardTranSeq;
    }

    public void setMacVersion(String macVersion) {
        this.macVersion = macVersion;
    }

    public void setAlglnd(String alglnd) {
        this.alglnd = alglnd;
    }

    public String getRandomNum() {
        return randomNum;
    }

    public void setRandomNum(String randomNum) {
        this.randomNum = randomNum;
    }

    public String getMac1() {
        return mac1;
    }

    public void setMac1(String mac1) {
        this.mac1 = mac1;
    }

    public String getTac() {
        return tac;
    }

    public void setTac(String tac) {
        this.tac = tac;
    }
}
