/*
 * Builds the captcha view in code and loads the captcha image for the identifier in its arguments
 * into a web view. It offers back and confirm buttons; both pop the back stack, and confirm then
 * passes the typed code to the listener given at construction.
 */
package com.soldevel.passport.xdsdk.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.IVerifyListener;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.ui.TxwyVerifyCodeLayout;

import java.util.Locale;

/**
 * The captcha screen (TxwyVerifyCodeLayout): the image of argument identifier, the code field and
 * the confirm button, which hands the code to the listener; back closes it.
 */
public class XDVerifyFragmentV4 extends Fragment {
    /**
     * Set only by the second constructor; with the no-argument constructor it stays null and a
     * confirmed code is dropped.
     */
    private IVerifyListener listener;

    public XDVerifyFragmentV4() {
    }

    public XDVerifyFragmentV4(IVerifyListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final TxwyVerifyCodeLayout layout = new TxwyVerifyCodeLayout(getActivity());
        WebView image = (WebView) layout.findViewById(XDHelper.getIdentifier(getActivity(), "img_verifycode", "id"));
        // getArguments must hold an int under "identifier", which is formatted into
        // CAPTCHA_IMAGE_URL; a missing key gives 0.
        image.loadUrl(String.format(Locale.CHINESE, CometPassport.CAPTCHA_IMAGE_URL, getArguments().getInt("identifier")));
        layout.findViewById(XDHelper.getIdentifier(getActivity(), "btn_back", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        layout.findViewById(XDHelper.getIdentifier(getActivity(), "btn_register", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText code = (EditText) layout.findViewById(XDHelper.getIdentifier(getActivity(), "et_input_verifycode", "id"));
                // The code field is read first, then the stack is popped, so the listener runs
                // with this screen already leaving.
                getFragmentManager().popBackStack();
                if (listener != null) {
                    listener.submit(code.getText().toString());
                }
            }
        });
        return layout;
    }
}
