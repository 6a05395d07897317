package com.xd.intl.payment.entities;

/** The XD server's answer to a receipt: isSuccess when it accepted (and credited) the purchase. */
public class SubmitOrderResult {
    public boolean isSuccess;
}
