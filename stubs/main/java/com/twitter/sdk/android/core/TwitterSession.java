package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's signed-in session (Twitter Kit is not served).
 */
public class TwitterSession {
}
