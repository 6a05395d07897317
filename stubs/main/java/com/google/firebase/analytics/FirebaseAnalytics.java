package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for Firebase Analytics (the served firebase-analytics is an umbrella over Play
 * services measurement, which needs a Firebase app; the tracker is not rebuilt): each event is
 * printed as one line, "Firebase event <name> <params>".
 */
public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        System.out.println("Firebase event " + name + " " + (params == null ? "{}" : params.toString()));
    }

    public static class Event {
        public static final String LOGIN = "login";
        public static final String LEVEL_UP = "level_up";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
        public static final String UNLOCK_ACHIEVEMENT = "unlock_achievement";
    }

    public static class Param {
        public static final String LEVEL = "level";
        public static final String ACHIEVEMENT_ID = "achievement_id";
    }
}
