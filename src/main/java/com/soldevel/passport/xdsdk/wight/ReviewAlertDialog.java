/*
 * Inflates the review layout, finds its views by resource name, and lets callers attach one
 * listener per button. The close mark dismisses the dialog itself, while the three buttons only
 * call their listeners.
 */
package com.soldevel.passport.xdsdk.wight;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.soldevel.passport.xdsdk.XDHelper;

/**
 * The store review dialog: review, wait and refuse buttons, and a close mark ("none") that only
 * closes it.
 */
public class ReviewAlertDialog extends Dialog {
    public interface OnReviewOnClickListener {
        void onReview();
    }

    public interface OnWaitOnClickListener {
        void onWait();
    }

    public interface OnRefuseOnClickListener {
        void onRefuse();
    }

    public ReviewAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content view must be set before view() can find any child.
        setContentView(XDHelper.getIdentifier(context, "txwy_review_dialog", "layout"));
        // A touch outside does not close the dialog; the back key still cancels it, as Dialog does
        // by default.
        setCanceledOnTouchOutside(false);
        view("iv_none").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Resolves the id name through XDHelper.getIdentifier and looks the view up in the dialog's
     * content.
     */
    private View view(String id) {
        return findViewById(XDHelper.getIdentifier(getContext(), id, "id"));
    }

    public void setNoneVisibility(boolean visible) {
        view("iv_none").setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each call replaces the button's earlier click listener.
     */
    public void setOnReviewOnClickListener(final OnReviewOnClickListener listener) {
        view("btn_review").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open after the listener runs; the listener must dismiss it if
                // that is wanted.
                listener.onReview();
            }
        });
    }

    public void setOnWaitOnClickListener(final OnWaitOnClickListener listener) {
        view("btn_wait").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onWait();
            }
        });
    }

    public void setOnRefuseOnClickListener(final OnRefuseOnClickListener listener) {
        view("btn_refuse").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRefuse();
            }
        });
    }
}
