/*
 * Loads the terms page for the stored language into a web view. In sign-in mode it shows an agree
 * button that records agreement and leaves the page, and its back handler keeps the page up until
 * then.
 */
package com.soldevel.passport.xdsdk.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.Utils;

/**
 * The terms page. Before sign-in the player must agree (TERMS_AGREE) and back does not leave it;
 * opened from the user centre (isUserCenter) it is only shown.
 */
public class XDTermsFragment extends Fragment implements FragmentBackHandler {
    private boolean isUserCenter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Without arguments or without the flag, the page is in sign-in mode.
        isUserCenter = getArguments() != null && getArguments().getBoolean("isUserCenter", false);
        View view = inflater.inflate(XDHelper.getIdentifier(getActivity(), "txwy_terms", "layout"), container, false);
        WebView terms = (WebView) view.findViewById(XDHelper.getIdentifier(getActivity(), "wv_terms", "id"));
        // The language comes from the stored LANGUAGE value and is empty when none is stored.
        terms.loadUrl(String.format("http://%s/terms?l=%s", CometOptions.getUserCenterHost(getActivity()),
                SP.getString(getActivity(), Constants.LANGUAGE, "")));
        View agree = view.findViewById(XDHelper.getIdentifier(getActivity(), "btn_terms_agree", "id"));
        agree.setVisibility(isUserCenter ? View.GONE : View.VISIBLE);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SP.putBoolean(getActivity(), Constants.TERMS_AGREE, true);
                Utils.setHideVirtualKey(getActivity().getWindow());
                // Agreement is stored before the page is popped, so code that runs after it reads
                // TERMS_AGREE as true.
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public boolean onBackPressed() {
        // Returning true in sign-in mode tells BackHandlerHelper the key was used, so the back
        // stack is not popped; in the user centre, false lets it pop.
        return !isUserCenter;
    }
}
