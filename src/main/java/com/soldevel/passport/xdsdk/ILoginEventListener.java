package com.soldevel.passport.xdsdk;

/**
 * Events of the passport for the login screen.
 */
public interface ILoginEventListener {
    /** The passport is stopped for now; message says why. */
    void stopService(String message);
}
