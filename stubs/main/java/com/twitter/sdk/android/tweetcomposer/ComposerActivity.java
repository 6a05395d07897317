package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.TwitterSession;

import java.io.File;
import java.io.InputStream;

/**
 * Stand-in for Twitter Kit's composer screen (Twitter Kit is not served). It shows the tweet and
 * two buttons, Post and Cancel. Without a session (TweetComposer) it answers with its result;
 * with a session it uploads as Twitter Kit's upload service does and broadcasts UPLOAD_SUCCESS,
 * UPLOAD_FAILURE (the picture cannot be read) or TWEET_COMPOSE_CANCEL to the app.
 */
public class ComposerActivity extends Activity {
    private static final String EXTRA_TEXT = "standin_tweet_text";
    private static final String EXTRA_IMAGE = "standin_tweet_image";
    private static final String EXTRA_SESSION = "standin_tweet_session";
    private static final String ACTION_PREFIX = "com.twitter.sdk.android.tweetcomposer.";

    static Intent intent(Context context, String text, Uri image, boolean session) {
        return new Intent(context, ComposerActivity.class).putExtra(EXTRA_TEXT, text)
                .putExtra(EXTRA_IMAGE, image).putExtra(EXTRA_SESSION, session);
    }

    public static class Builder {
        private final Context context;
        private TwitterSession session;
        private String text = "";
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder session(TwitterSession session) {
            this.session = session;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Intent createIntent() {
            if (session == null) {
                throw new IllegalStateException("TwitterSession must not be null");
            }
            return intent(context, text, image, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri image = getIntent().getParcelableExtra(EXTRA_IMAGE);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tweet = new TextView(this);
        tweet.setText(getIntent().getStringExtra(EXTRA_TEXT) + (image == null ? "" : " [" + image + "]"));
        layout.addView(tweet);
        Button post = new Button(this);
        post.setText("Post");
        post.setOnClickListener(v -> finishWith(true, image));
        layout.addView(post);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finishWith(false, image));
        layout.addView(cancel);
        setContentView(layout);
    }

    private void finishWith(boolean posted, Uri image) {
        if (getIntent().getBooleanExtra(EXTRA_SESSION, false)) {
            // Unlike Twitter Kit, nothing is posted to Twitter. Post only checks that the picture
            // can be read. The broadcast also carries no extras, whereas Twitter Kit's success
            // broadcast carries the tweet id and its failure broadcast carries a retry intent.
            String action = !posted ? "TWEET_COMPOSE_CANCEL" : canRead(image) ? "UPLOAD_SUCCESS" : "UPLOAD_FAILURE";
            sendBroadcast(new Intent(ACTION_PREFIX + action).setPackage(getPackageName()));
        } else {
            setResult(posted ? RESULT_OK : RESULT_CANCELED);
        }
        finish();
    }

    private boolean canRead(Uri image) {
        if (image == null) {
            return true;
        }
        if (image.getScheme() == null) {
            return new File(image.getPath()).canRead();
        }
        try (InputStream in = getContentResolver().openInputStream(image)) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }
}
