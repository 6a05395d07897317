package com.kakao.auth;

import android.content.Intent;

/**
 * Stand-in for the Kakao SDK's Session (not served; the Kakao sign-in service is not rebuilt): no
 * Kakao login is ever pending, so no activity result is Kakao's.
 */
public class Session {
    private static final Session CURRENT = new Session();

    public static Session getCurrentSession() {
        return CURRENT;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
