package com.soldevel.passport.xdsdk.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.soldevel.passport.xdsdk.XDHelper;

/**
 * Shown in a web page's place when it cannot load; a tap goes back.
 */
public class TxwyNoNetworkLayout extends TextView {
    public TxwyNoNetworkLayout(Activity context) {
        super(context);
        setText(context.getString(XDHelper.getIdentifier(context, "MSG_NO_NETWORK", "string")));
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        setPadding(0, 40, 0, 40);
    }
}
