package com.soldevel.passport.xdsdk;

/**
 * Receives the captcha code that a verification screen or page submits.
 */
public interface IVerifyListener {
    void submit(String code);
}
