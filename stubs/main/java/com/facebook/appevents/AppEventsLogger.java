package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger (the Facebook tracker is not rebuilt; the served
 * SDK's logger needs the SDK started with a Facebook app id and client token, which this app does
 * not have, and its login lives in the same packages as the sign-in stand-ins): each event is
 * printed as one line, "Facebook event <name> <params>".
 */
public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        System.out.println("Facebook event " + eventName + " " + (parameters == null ? "{}" : parameters.toString()));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        System.out.println("Facebook purchase " + purchaseAmount + " " + currency);
    }
}
