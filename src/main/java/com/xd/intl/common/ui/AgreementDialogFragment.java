/*
 * Builds the agree-or-decline dialog for the agreements, and it cannot be cancelled. newInstance
 * packs the config and the first-check flag into the fragment arguments and keeps the callback on
 * the instance. onCreateDialog reads them back to pick the message and append the agreement url.
 * Agree reports onAgree and decline reports onDisagreeConfirm.
 */
package com.xd.intl.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.xd.intl.common.callback.AgreementCallback;
import com.xd.intl.common.entities.AgreementConfig;
import com.xd.intl.common.utils.Res;

/**
 * The agreement dialog of the regions without a special one: the agreements' page, agree or decline.
 */
public class AgreementDialogFragment extends DialogFragment {
    /**
     * Argument keys: the config and the flag travel in the arguments bundle and are read back in
     * onCreateDialog.
     */
    private static final String EXTRA_AGREEMENT_CONFIG = "xd_extra_agreement_config";
    private static final String EXTRA_FIRST_CHECK = "xd_extra_first_check";
    /**
     * Held only on this instance, not in the arguments; when it is null, both buttons just close
     * the dialog.
     */
    private AgreementCallback callback;

    public static AgreementDialogFragment newInstance(boolean firstCheck, AgreementConfig config, AgreementCallback callback) {
        AgreementDialogFragment fragment = new AgreementDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_AGREEMENT_CONFIG, config);
        args.putBoolean(EXTRA_FIRST_CHECK, firstCheck);
        fragment.setArguments(args);
        fragment.callback = callback;
        // Back and outside touches cannot close it, so the user must press one of the two buttons.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AgreementConfig config = getArguments().getParcelable(EXTRA_AGREEMENT_CONFIG);
        // A first check shows the first-time message; otherwise the updated-agreements message is
        // shown. Res returns the key name itself when no such string exists.
        String message = Res.getStringValue(activity, getArguments().getBoolean(EXTRA_FIRST_CHECK)
                ? "xdg_agreement_message" : "xdg_agreement_updated_message");
        // With no config, the message ends with the newline followed by an empty url.
        return new AlertDialog.Builder(activity)
                .setTitle(Res.getStringValue(activity, "xdg_special_kr_agreement_title"))
                .setMessage(message + "\n" + (config == null ? "" : config.agreementUrl))
                .setPositiveButton(Res.getStringValue(activity, "xdg_special_kr_agreement_btn_agree"), (dialog, which) -> {
                    if (callback != null) {
                        // onAgree always gets an empty string from this dialog.
                        callback.onAgree("");
                    }
                })
                .setNegativeButton(Res.getStringValue(activity, "xdg_special_kr_agreement_btn_disagree"), (dialog, which) -> {
                    if (callback != null) {
                        callback.onDisagreeConfirm();
                    }
                })
                .create();
    }
}
