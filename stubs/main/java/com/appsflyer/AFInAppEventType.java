package com.appsflyer;

/**
 * Stand-in for AppsFlyer's AFInAppEventType: the event names used.
 */
public class AFInAppEventType {
    public static final String COMPLETE_REGISTRATION = "af_complete_registration";
    public static final String LEVEL_ACHIEVED = "af_level_achieved";
    public static final String PURCHASE = "af_purchase";
    public static final String TUTORIAL_COMPLETION = "af_tutorial_completion";
    public static final String ACHIEVEMENT_UNLOCKED = "af_achievement_unlocked";
}
