/*
 * A full-view overlay with a dark translucent backdrop that takes touches; the caller sets its
 * centred white text through setMessage.
 */
package com.soldevel.passport.xdsdk.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The notice over the login screen while the passport is stopped.
 */
public class TxwyStopServiceLayout extends FrameLayout {
    private final TextView message;

    public TxwyStopServiceLayout(Activity context) {
        super(context);
        // ARGB: alpha 0xcc over black, so the screen behind shows dimly.
        setBackgroundColor(0xcc000000);
        // Being clickable, it consumes touches, so the views beneath it get none.
        setClickable(true);
        message = new TextView(context);
        message.setTextColor(Color.WHITE);
        message.setGravity(Gravity.CENTER);
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMessage(String text) {
        message.setText(text);
    }
}
