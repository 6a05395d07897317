/*
 * Adds a watcher that puts the clear drawable on the right while the text is not empty. A touch
 * handler empties the field when a release lands on that drawable.
 */
package com.soldevel.passport.xdsdk.wight;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear mark at its end while it holds text; a tap on the mark empties it.
 */
public class ClearableEditText extends EditText {
    private final Drawable clear;

    public ClearableEditText(Context context) {
        super(context);
        clear = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel, null);
        // The bounds are set here because setCompoundDrawables draws with the drawable's own
        // bounds.
        clear.setBounds(0, 0, clear.getIntrinsicWidth(), clear.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                setCompoundDrawables(null, null, s.length() > 0 ? clear : null, null);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right drawable. The hit area begins one drawable width inside the right
        // padding: a width of 500, padding of 10 and drawable of 48 give x from 442.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clear.getIntrinsicWidth()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
