package com.soldevel.passport.xdsdk.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;

/**
 * The account sign-in form: account name and password.
 */
public class XDLoginFragment extends Fragment {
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
                String name = account.getText().toString().trim();
                String pwd = password.getText().toString();
                if (name.isEmpty() || pwd.isEmpty()) {
                    XDHelper.showToast(getActivity(), getString(XDHelper.getIdentifier(getActivity(), "MSG_INPUT_ACCOUNT", "string")));
                    return;
                }
                // kept for the captcha's second try (XDCaptcha)
                String md5Pwd = CometUtility.md5(CometUtility.urlencode(pwd));
                SP.putString(getActivity(), "xd_temp_uname", name);
                SP.putString(getActivity(), "xd_temp_password", md5Pwd);
                CometPassport.model().signIn(getActivity(), name, md5Pwd, "", "", 0, "");
            }
        });
        return view;
    }
}
