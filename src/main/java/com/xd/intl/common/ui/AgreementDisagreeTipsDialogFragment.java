/*
 * Shows a follow-up dialog, which cannot be cancelled, after the agreements were declined. Check
 * reports onCheck and disagree reports onDisagree to the listener given to newInstance. Title,
 * text and buttons are looked up by name through Res in the SDK language.
 */
package com.xd.intl.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.xd.intl.common.utils.Res;

/**
 * Asks a user who declined the agreements whether to look at them again or to leave.
 */
public class AgreementDisagreeTipsDialogFragment extends DialogFragment {

    /**
     * Callbacks for the two buttons; an AlertDialog button also closes the dialog after the click.
     */
    public interface IButtonClickListener {
        void onDisagree();

        void onCheck();
    }

    /**
     * Kept on this instance only; when it is null, a click just closes the dialog.
     */
    private IButtonClickListener listener;

    public static AgreementDisagreeTipsDialogFragment newInstance(IButtonClickListener listener) {
        AgreementDisagreeTipsDialogFragment fragment = new AgreementDisagreeTipsDialogFragment();
        fragment.listener = listener;
        // Back and outside touches are blocked, so the user must choose one of the two buttons.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(Res.getStringValue(activity, "xdg_special_kr_agreement_disagree_title"))
                .setMessage(Res.getStringValue(activity, "xdg_special_kr_agreement_disagree_tips"))
                .setPositiveButton(Res.getStringValue(activity, "xdg_special_kr_agreement_btn_check"), (dialog, which) -> {
                    if (listener != null) {
                        listener.onCheck();
                    }
                })
                .setNegativeButton(Res.getStringValue(activity, "xdg_special_kr_agreement_btn_disagree"), (dialog, which) -> {
                    if (listener != null) {
                        listener.onDisagree();
                    }
                })
                .create();
    }
}
