package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's Callback (twitter-core, not served): the result of an authorization.
 */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
