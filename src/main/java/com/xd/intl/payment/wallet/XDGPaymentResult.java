package com.xd.intl.payment.wallet;

/**
 * The outcome of a payment or query: code 0 success, 1 cancelled by the user, -1 failed.
 */
public class XDGPaymentResult {
    public final int code;
    public final String msg;

    public XDGPaymentResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "XDGPaymentResult{code=" + code + ", msg=" + msg + "}";
    }
}
