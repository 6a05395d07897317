package com.appsflyer;

/**
 * Stand-in for AppsFlyer's AFInAppEventParameterName: the parameter names used.
 */
public class AFInAppEventParameterName {
    public static final String REGISTRATION_METHOD = "af_registration_method";
    public static final String LEVEL = "af_level";
    public static final String REVENUE = "af_revenue";
    public static final String CONTENT_TYPE = "af_content_type";
    public static final String CONTENT_ID = "af_content_id";
    public static final String CURRENCY = "af_currency";
    public static final String TUTORIAL_ID = "af_tutorial_id";
    public static final String ACHIEVEMENT_ID = "af_achievement_id";
}
