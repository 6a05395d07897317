package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's session store (Twitter Kit is not served): no session until one is set.
 */
public class SessionManager<T> {
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }
}
