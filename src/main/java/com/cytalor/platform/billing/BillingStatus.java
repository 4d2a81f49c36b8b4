/*
 * Pairs each billing outcome with a name and an integer code; GoogleWalletPay broadcasts the
 * SUCCESS and FAIL codes.
 */
package com.cytalor.platform.billing;

public enum BillingStatus {
    CANCEL("CANCEL", 10003),
    SUCCESS("SUCCESS", 10001),
    FAIL("FAIL", 10002),
    WAIT("WAIT", 10004);

    private String statusName;
    private int status;

    private BillingStatus(String statusName, int status) {
        this.statusName = statusName;
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusName() {
        return statusName;
    }

}
