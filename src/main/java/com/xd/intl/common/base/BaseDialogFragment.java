/*
 * Base for untitled dialog fragments that cannot be cancelled. onCreateView inflates the subclass
 * layout and hands it to initView, and onStart sets the window to full width and content height.
 */
package com.xd.intl.common.base;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * An SDK dialog: its layout is inflated and bound by initView, then sized by setupDialogSize. The
 * user leaves it only through its own buttons.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected abstract int getLayoutResId();

    protected abstract void initView(View view);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before a later lifecycle step creates the dialog.
        // setCancelable(false) stops the back press and outside taps from closing it.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing waits for onStart because the dialog window exists by then. Subclasses can
        // override onStart and pass another size to setupDialogSize.
        setupDialogSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected void setupDialogSize(int width, int height) {
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setLayout(width, height);
        }
    }
}
