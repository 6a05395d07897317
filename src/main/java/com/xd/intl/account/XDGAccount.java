/*
 * Signs a player in and out, and opens the user centre page. loginByType first resolves the entry
 * type and gets a token on the calling thread. It then posts the token to the login endpoint on an
 * io thread. Back on the main thread, it stores the returned user in GlobalUserStore, remembers
 * the type and records the agreement signature before calling back. logout clears that user and
 * the agreement state, then notifies each callback registered through addUserStatusChangeCallback.
 * openUserCenter needs a stored user and a top activity, and shows the page from the main thread.
 */
package com.xd.intl.account;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.xd.intl.common.R;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.base.NetRespObserver;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.OnNetReqResultListener;
import com.xd.intl.common.callback.XDGUserStatusChangeCallback;
import com.xd.intl.common.entities.LoginEntryType;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.Api;
import com.xd.intl.common.utils.CurrentSessionDataManager;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.LocalCacheManager;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDAgreementManager;
import com.xd.intl.common.widget.WebViewDialogFragment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import standin.signin.SignInServices;

/**
 * Sign-in, sign-out and the user centre. A sign-in takes a token from the sign-in service of the
 * type (guests: the device id) and exchanges it at the XD API for the XD user.
 */
public class XDGAccount {
    /** status of XDGUserStatusChangeCallback: the user logged out */
    public static final int STATUS_LOGOUT = 0x2001;
    /**
     * Copy-on-write, so callbacks can be added while logout iterates. The same callback added
     * twice is notified twice, and this class has no way to remove one.
     */
    private static final List<XDGUserStatusChangeCallback> statusChangeCallbacks = new CopyOnWriteArrayList<>();

    public static void addUserStatusChangeCallback(XDGUserStatusChangeCallback callback) {
        statusChangeCallbacks.add(callback);
    }

    /** DEFAULT signs in again with the last type used on this device (a guest the first time). */
    public static void loginByType(LoginEntryType type, Callback<XDGUser> callback) {
        // Refuses before any network work. isInitialized is true only after init has finished with
        // the user agreeing.
        if (!XDGSDK.isInitialized()) {
            callback.onCallback(null, new XDGError(-1, "XDGSDK is not initialized, please call init first"));
            return;
        }
        // DEFAULT resolves from the cached name: nothing stored gives GUEST, and "GOOGLE" gives
        // GOOGLE. A name that is not in the enum makes valueOf throw IllegalArgumentException
        // here.
        if (type == LoginEntryType.DEFAULT) {
            String last = LocalCacheManager.getLastLoginType();
            type = last == null ? LoginEntryType.GUEST : LoginEntryType.valueOf(last);
        }
        final String typeName = type.name();
        // The token is fetched synchronously on the caller's thread before the request is built.
        // Guests send the device id instead of signing in anywhere.
        String token = type == LoginEntryType.GUEST
                ? CurrentSessionDataManager.getInstance().getGuestUniqueID()
                : SignInServices.signIn(LifeUtil.getApp(), typeName);
        Api.getInstance().getCommonApiService().login(typeName, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver<>(new OnNetReqResultListener<XDGUser>() {
                    @Override
                    public void onSuccess(XDGUser user) {
                        TDSLogger.i("login success: " + user.getId() + " by " + typeName);
                        // The user is stored before the callback, so the callback (and later
                        // openUserCenter or report) can read it. The type is saved only on
                        // success, so a failed sign-in leaves the next DEFAULT resolution
                        // unchanged.
                        GlobalUserStore.INSTANCE.setCurrentXDUser(user);
                        LocalCacheManager.setLastLoginType(typeName);
                        XDAgreementManager.getInstance().agreementConfirmAndSavedSignedStatus(user);
                        callback.onCallback(user, null);
                    }

                    @Override
                    public void onFailure(int code, XDGError error) {
                        // The code argument repeats error.getCode(), so only the error is passed
                        // on.
                        callback.onCallback(null, error);
                    }
                }));
    }


    /**
     * Local only: no request is sent. The user is cleared before the callbacks run, so a callback
     * sees no signed-in user. Each callback gets STATUS_LOGOUT (8193).
     */
    public static void logout() {
        GlobalUserStore.INSTANCE.setCurrentXDUser(null);
        XDAgreementManager.getInstance().clearStatusWhenLogout();
        for (XDGUserStatusChangeCallback callback : statusChangeCallbacks) {
            callback.userStatusChange(STATUS_LOGOUT, "user logout");
        }
    }

    /** The signed-in user's page of the XD user centre, in the SDK's web dialog. */
    public static void openUserCenter() {
        XDGUser user = GlobalUserStore.INSTANCE.getCurrentXDUser();
        Activity activity = LifeUtil.getTopActivity();
        if (user == null || activity == null) {
            TDSLogger.w("openUserCenter: no signed-in user");
            return;
        }
        // Example: host H, kid k1 and English give H/user-center?kid=k1&lang=en. Uri.Builder
        // encodes the query values.
        String url = Uri.parse(activity.getString(R.string.xdg_api_host) + "/user-center").buildUpon()
                .appendQueryParameter("kid", user.getAccessToken().getKid())
                .appendQueryParameter("lang", XDGSDK.getLanguageLocale().toLanguageTag())
                .build().toString();
        // Posting to the main looper lets callers use this from any thread, since the dialog has
        // to be shown on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> WebViewDialogFragment
                .newInstance(Res.getStringValue(activity, "xdg_user_center_title"), url)
                .show(activity.getFragmentManager(), WebViewDialogFragment.TAG));
    }
}
