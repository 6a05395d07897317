package com.soldevel.passport.xdsdk.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * The back key in a screen of fragments: the shown fragment that handles back gets it first, else
 * the back stack goes back one step.
 */
public class BackHandlerHelper {
    /** True when a fragment or the back stack used the back key. */
    public static boolean handleBackPress(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        for (Fragment fragment : fm.getFragments()) {
            if (fragment != null && fragment.isVisible() && fragment instanceof FragmentBackHandler
                    && ((FragmentBackHandler) fragment).onBackPressed()) {
                return true;
            }
        }
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        }
        return false;
    }
}
