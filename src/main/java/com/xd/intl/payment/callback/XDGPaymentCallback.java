package com.xd.intl.payment.callback;

import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.payment.wallet.XDGPaymentResult;

/**
 * The game's payment callback. The SDK reports through onPaymentCallbackReal, which logs the
 * outcome for the payment events and hands it on.
 */
public abstract class XDGPaymentCallback<T> {

    public abstract void onPaymentCallback(XDGPaymentResult result, T data);

    public void onPaymentCallbackReal(XDGPaymentResult result, T data) {
        TDSLogger.i("payment result: " + result);
        onPaymentCallback(result, data);
    }
}
