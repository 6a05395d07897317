package com.soldevel.passport.xdsdk.fragment;

/**
 * A fragment that handles the back key itself.
 */
public interface FragmentBackHandler {
    /** True when the fragment used the back key. */
    boolean onBackPressed();
}
