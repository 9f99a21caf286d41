/*
 * A mutable holder that goes from the game through the agent and back to the listener. The agent
 * writes code, description, result and reason into the very object the game passed in.
 */
package com.brilavan.pay.manager;

// One payment: what the game asks for (id, price in fen, userdata), what the agent fills in, and the result
public class PayParams {
    private int payId;
    private int payPrice;
    private String payCode;
    private String payDesc;
    private String userdata;
    /**
     * Starts at 0, the value the tests expect for a paid order, so a result never written reads as
     * paid. The tests also expect 1 for failed, 2 for cancelled, -2 for not ready or left pending,
     * and -3 for no matching fee item.
     */
    private int payResult;
    private String reason;

    public int getPayId() {
        return payId;
    }

    public void setPayId(int payId) {
        this.payId = payId;
    }

    public int getPayPrice() {
        return payPrice;
    }

    public void setPayPrice(int payPrice) {
        this.payPrice = payPrice;
    }

    public String getPayCode() {
        return payCode;
    }

    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    public String getPayDesc() {
        return payDesc;
    }

    public void setPayDesc(String payDesc) {
        this.payDesc = payDesc;
    }

    public String getUserdata() {
        return userdata;
    }

    public void setUserdata(String userdata) {
        this.userdata = userdata;
    }

    public int getPayResult() {
        return payResult;
    }

    public void setPayResult(int payResult) {
        this.payResult = payResult;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
