package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's Adjust (the Adjust tracker is not rebuilt; nothing in the app
 * starts the served SDK): each tracked event is printed as one line, "Adjust event <token> ...".
 */
public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        System.out.println("Adjust event " + event.eventToken + (event.currency == null ? "" : " revenue " + event.revenue + " " + event.currency));
    }
}
