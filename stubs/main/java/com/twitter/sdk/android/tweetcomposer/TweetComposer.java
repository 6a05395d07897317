package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

/**
 * Stand-in for Twitter Kit's tweet composer without a session (Twitter Kit is not served): the
 * intent opens the stand-in ComposerActivity, which answers RESULT_OK when the user posts and
 * RESULT_CANCELED when they cancel.
 */
public class TweetComposer {

    public static class Builder {
        private final Context context;
        private String text = "";
        private URL url;
        private Uri imageUri;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder image(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public Intent createIntent() {
            String tweet = url == null ? text : (text.isEmpty() ? url.toString() : text + " " + url);
            return ComposerActivity.intent(context, tweet, imageUri, false);
        }
    }
}
