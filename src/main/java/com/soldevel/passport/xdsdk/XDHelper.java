/*
 * Holds static UI helpers for the SDK: a click debouncer, toasts that move to the UI thread when
 * needed, resource lookups by name, a Facebook-or-Twitter choice by language, and a store-review
 * dialog. The debouncer keeps its last time in a static field shared by all callers.
 * openReviewAlert and showReviewAlert build the same three-button ReviewAlertDialog.
 * showReviewAlert is gated by Utils.showReviewDialog unless forced, and it records each button's
 * outcome through Utils so that gate can hold the dialog back later. Both report button presses to
 * the listener given to setStoreReviewListener, if any.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.Utils;
import com.soldevel.passport.xdsdk.wight.ReviewAlertDialog;
import com.soldevel.passport.xdsdk.wight.ToastCustom;

public class XDHelper {
    /**
     * Time in ms of the previous isDoubleClick call; 0 means no call yet or a reset.
     */
    private static long lastClickTime;
    private final static int SPACE_TIME = 500;

    /**
     * After this reset the next isDoubleClick returns false, because the current time is far
     * larger than SPACE_TIME.
     */
    public static void initLastClickTime() {
        lastClickTime = 0;
    }

    /**
     * Returns true when this call comes at most 500 ms after the previous one; exactly 500 also
     * counts. The time is stored on every call, even a rejected one, so taps at 0, 400 and 800 ms
     * give false, true, true. Synchronized so concurrent callers read and write lastClickTime in
     * turn.
     */
    public static synchronized boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        boolean doubleClick;
        if (currentTime - lastClickTime > SPACE_TIME) {
            doubleClick = false;
        } else {
            doubleClick = true;
        }
        lastClickTime = currentTime;
        return doubleClick;
    }

    public static int getIdentifier(Activity mInstance, String name, String type) {
        // Looks up a resource id by name and type in the app's package; Android returns 0 when no
        // such resource exists.
        return mInstance.getApplicationContext().getResources().getIdentifier(name, type, mInstance.getPackageName());
    }

    public static int getIdentifier(Context mContext, String name, String type) {
        return mContext.getApplicationContext().getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    /**
     * 显示Toast
     *
     * @param msg Toast内容
     */
    public static void showToast(final Activity ctx, final String msg, final int period) {
        // Decides by thread name. Any thread not named "main" posts the toast through
        // runOnUiThread, so it may show after this method has returned.
        if ("main".equals(Thread.currentThread().getName())) {
            ToastCustom.makeText(ctx, msg, period).show();
        } else {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCustom.makeText(ctx, msg, period).show();
                }
            });
        }
    }

    /**
     * 显示Toast
     *
     * @param msg Toast内容
     */
    public static void showToast(final Activity ctx, final String msg) {
        showToast(ctx, msg, Toast.LENGTH_SHORT);
    }

    public static String getThirdParty(Activity mActivity, String libIdentifier) {
        String thirdParty;
        // An unknown name gives id 0, and getString then throws; that is caught here, so the
        // caller gets "" instead of an exception. Any other exception also yields "".
        try {
            thirdParty = mActivity.getString(getIdentifier(mActivity, libIdentifier, "string"));
        } catch (Exception e) {
            thirdParty = "";
        }
        return thirdParty;
    }

    /**
     * 判断是显示Twitter or FB
     */
    public static String getFacebookOrTwitter(Activity mActivity, String libIdentifier) {
        // Flag read from a string resource; only the exact text "true" turns on the language
        // override.
        String mShowFBorTw = getThirdParty(mActivity, "txwy_login_show_fb_or_tw_by_language");
        String language = SP.getString(mActivity, Constants.LANGUAGE, "");
        boolean mFB_TWLanguage = TextUtils.equals("kr", language) || TextUtils.equals("jp", language);

        //在特殊语言下，是否显示 Facebook or Twitter
        if (TextUtils.equals("true", mShowFBorTw) && mFB_TWLanguage) {
            // With the flag on, jp shows Twitter and kr shows neither, e.g. language "kr" returns
            // "" without reading libIdentifier.
            if (TextUtils.equals("jp", language)) {
                return "twitter";
            } else {
                return "";
            }
        }

        // Any other language, or a flag that is off or missing, falls back to the resource named
        // by libIdentifier.
        return getThirdParty(mActivity, libIdentifier);
    }

    /**
     * Public static listener shared by both dialogs; while it is null the button callbacks are
     * skipped.
     */
    public static SDKTxwyPassport.storeReviewListener mStoreReviewListener;

    public static void setStoreReviewListener(SDKTxwyPassport.storeReviewListener l) {
        mStoreReviewListener = l;
    }

    /**
     * Shows the dialog at once, with no gating and no saved history, unlike showReviewAlert.
     * mContext must be an Activity because onReview casts it for the Facebook event.
     */
    public static void openReviewAlert(final Context mContext) {
        LogUtil.d("sdk", "openReviewAlert");
        if (mContext == null) {
            return;
        }

        LogUtil.d("sdk", "openReviewAlert--open");
        final ReviewAlertDialog mReviewDialog = new ReviewAlertDialog(mContext);
        mReviewDialog.setNoneVisibility(false);
        //评论回调接口
        mReviewDialog.setOnReviewOnClickListener(new ReviewAlertDialog.OnReviewOnClickListener() {
            @Override
            public void onReview() {
                // Tries the Play Store app through its package first. If no activity can handle
                // that intent, ActivityNotFoundException sends the user to the web store page
                // instead.
                try {
                    Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.android.vending");
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mContext.startActivity(intent);
                }
                FacebookHelper.model().appEventNameRated((Activity) mContext);
                if (mStoreReviewListener != null) {
                    mStoreReviewListener.onClickReview();
                }
                mReviewDialog.dismiss();
            }
        });
        //等待再说回调接口
        mReviewDialog.setOnWaitOnClickListener(new ReviewAlertDialog.OnWaitOnClickListener() {
            @Override
            public void onWait() {
                if (mStoreReviewListener != null) {
                    mStoreReviewListener.onClickWait();
                }
                mReviewDialog.dismiss();
            }
        });
        //拒绝回调接口
        mReviewDialog.setOnRefuseOnClickListener(new ReviewAlertDialog.OnRefuseOnClickListener() {
            @Override
            public void onRefuse() {
                if (mStoreReviewListener != null) {
                    mStoreReviewListener.onClickRefuse();
                }
                mReviewDialog.dismiss();
            }
        });
        mReviewDialog.show();
    }


    /**
     * Returns without showing when Utils.showReviewDialog says no, unless isFastOpen forces it:
     * gate false with isFastOpen false returns, and gate false with isFastOpen true shows.
     * mContext must be an Activity because onReview casts it.
     */
    public static void showReviewAlert(final Context mContext, boolean isFastOpen) {
        LogUtil.d("sdk", "showReviewAlert");
        if (mContext == null) {
            return;
        }

        if (!Utils.showReviewDialog(mContext) && !isFastOpen) {
            return;
        }

        LogUtil.d("sdk", "showReviewAlert--open");
        final ReviewAlertDialog mReviewDialog = new ReviewAlertDialog(mContext);
        mReviewDialog.setNoneVisibility(false);
        //评论回调接口
        mReviewDialog.setOnReviewOnClickListener(new ReviewAlertDialog.OnReviewOnClickListener() {
            @Override
            public void onReview() {
                try {
                    Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.android.vending");
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mContext.startActivity(intent);
                }
                FacebookHelper.model().appEventNameRated((Activity) mContext);

                if (mStoreReviewListener != null) {
                    mStoreReviewListener.onClickReview();
                }
                // Review and wait both record FLAG_HOURS, while refuse records FLAG_DAY.
                // Utils.showReviewDialog reads this value back on later calls.
                Utils.setShowReviewDialogHistoryTime(mContext, Utils.FLAG_HOURS);
                mReviewDialog.dismiss();
            }
        });
        //等待再说回调接口
        mReviewDialog.setOnWaitOnClickListener(new ReviewAlertDialog.OnWaitOnClickListener() {
            @Override
            public void onWait() {
                if (mStoreReviewListener != null) {
                    mStoreReviewListener.onClickWait();
                }
                Utils.setShowReviewDialogHistoryTime(mContext, Utils.FLAG_HOURS);
                mReviewDialog.dismiss();
            }
        });
        //拒绝回调接口
        mReviewDialog.setOnRefuseOnClickListener(new ReviewAlertDialog.OnRefuseOnClickListener() {
            @Override
            public void onRefuse() {
                if (mStoreReviewListener != null) {
                    mStoreReviewListener.onClickRefuse();
                }
                Utils.setShowReviewDialogHistoryTime(mContext, Utils.FLAG_DAY);
                mReviewDialog.dismiss();
            }
        });
        mReviewDialog.show();
        // Set as soon as the dialog is shown, before any button is pressed, so it records that the
        // prompt appeared, not which choice was made.
        SP.putBoolean(mContext, Constants.STORE_REVIEW_SDK, true);
    }
}
