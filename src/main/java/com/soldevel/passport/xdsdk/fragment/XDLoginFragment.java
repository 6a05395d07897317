/*
 * Inflates the account form and wires its submit button to check the two fields. When both hold
 * text, it starts the password sign-in with them; an empty field only shows a prompt toast.
 */
package com.soldevel.passport.xdsdk.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.XDHelper;

/**
 * The account sign-in form: account name and password.
 */
public class XDLoginFragment extends Fragment {
    /**
     * Public and set in onCreateView, so it is null until the view exists.
     */
    public View btnSubmit;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(XDHelper.getIdentifier(getActivity(), "txwy_login_account", "layout"), container, false);
        final EditText account = (EditText) view.findViewById(XDHelper.getIdentifier(getActivity(), "et_account", "id"));
        final EditText password = (EditText) view.findViewById(XDHelper.getIdentifier(getActivity(), "et_password", "id"));
        btnSubmit = view.findViewById(XDHelper.getIdentifier(getActivity(), "btn_login_submit", "id"));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is trimmed; the password is sent as typed, so a password made only
                // of spaces passes the check.
                String name = account.getText().toString().trim();
                String pwd = password.getText().toString();
                if (name.isEmpty() || pwd.isEmpty()) {
                    XDHelper.showToast(getActivity(), getString(XDHelper.getIdentifier(getActivity(), "MSG_INPUT_ACCOUNT", "string")));
                    return;
                }
                // Sign-in goes through CometUtility with the activity; this fragment neither waits
                // for nor reads its result.
                CometUtility.signInWithPassword(getActivity(), name, pwd);
            }
        });
        return view;
    }
}
