package com.soldevel.passport.xdsdk.share.kakao;

import android.app.Activity;
import android.content.Intent;

import com.kakao.auth.Session;

public class KakaoHelper {
    /** Hands an activity result to Kakao's session (its login returns through it). */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data);
    }
}
