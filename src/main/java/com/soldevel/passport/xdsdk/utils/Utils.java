/*
 * Collects static helpers that store and read small pieces of state through SP under Constants
 * keys, query the package manager, inspect the display and read the clipboard. The timing helpers
 * share one pattern: a Calendar timestamp is stored, then getTimeDifference turns the time since
 * then into whole days or hours, compared against DAY, HOURS or DAY_GUEST_CHARGE_ALERT.
 * setShowReviewDialogHistoryTime records the time and flag that showReviewDialog reads, and
 * showReviewDialog returns true until that has happened. alertGuest both reads and rewrites its
 * own alert timestamp. getImageBitmap blocks on network I/O.
 */
package com.soldevel.passport.xdsdk.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.XDHelper;

import java.io.InputStream;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {
    private static final String TAG = "UTILS";

    /**
     * FLAG_DAY and FLAG_HOURS serve twice: as the unit argument of getTimeDifference and as the
     * flag persisted by setShowReviewDialogHistoryTime.
     */
    public static final int FLAG_DAY = 0;
    public static final int FLAG_HOURS = 1;
    /**
     * DAY is compared against whole days, DAY_GUEST_CHARGE_ALERT against days in alertGuest, and
     * HOURS against hours in showReviewDialog.
     */
    private static final int DAY = 30;
    private static final int DAY_GUEST_CHARGE_ALERT = 7;
    private static final int HOURS = 24;


    /**
     * 获取2个时间相差多少天或多少小时
     *
     * @param type    0 天 1 小时
     */
    private static long getTimeDifference(long beginTime, int type) {
        Calendar cal = Calendar.getInstance();
        // Time from beginTime until now, truncated: 47 hours gives 1 day. Any other type returns -1.
        // A beginTime of 0 measures from the epoch, so callers test for 0 separately.
        long diff = cal.getTimeInMillis() - beginTime;
        if (type == FLAG_DAY) {
            return diff / (1000 * 60 * 60 * 24);
        } else if (type == FLAG_HOURS) {
            return diff / (1000 * 60 * 60);
        } else {
            return -1;
        }


    }


    /**
     * Stamps the current time and the unit flag. With FLAG_DAY, showReviewDialog then waits for
     * more than 30 whole days, and with FLAG_HOURS for more than 24 whole hours. Any other flag
     * value makes showReviewDialog return false.
     */
    public static void setShowReviewDialogHistoryTime(Context context, int flag) {
        Calendar cal = Calendar.getInstance();
        SP.putLong(context, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME, cal.getTimeInMillis());
        SP.putInt(context, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME_FLAG, flag);
    }


    /**
     * 是否弹出评价功能的窗口
     */
    public static boolean showReviewDialog(Context context) {
        long historyTime = SP.getLong(context, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME, 0);
        // -1 is the default when no flag has been stored, and that branch returns true.
        int flag = SP.getInt(context, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME_FLAG, -1);

        if (flag == FLAG_DAY) {
            long dayCount = getTimeDifference(historyTime, FLAG_DAY);
            // The comparison is strictly greater. A time stored 30 days 23 hours ago gives 30 and
            // false, while 31 days gives true. A historyTime of 0 means nothing was stored.
            if (dayCount > DAY || historyTime == 0) {
                return true;
            } else {
                return false;
            }
        } else if (flag == FLAG_HOURS) {
            long hourCount = getTimeDifference(historyTime, FLAG_HOURS);
            // Example: a time stored 25 hours ago gives 25 > 24 and true, while 24 hours 59
            // minutes gives 24 and false.
            if (hourCount > HOURS || historyTime == 0) {
                return true;
            } else {
                return false;
            }
        } else if (flag == -1) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * A guest who has recharged sees the alert again whenever more than 7 whole days have passed
     * since the last stamped alert. That case also stores the alert flag and a fresh timestamp. In
     * every other case the result is whether IS_ALERT_GUEST_LOGIN is still unset, so it stays true
     * until some call has stored true there.
     */
    public static boolean alertGuest(Activity activity) {
        LogUtil.d("Utils", "游客登录提示");
        boolean isAlertGuestLogin = SP.getBoolean(activity, Constants.IS_ALERT_GUEST_LOGIN, false);
        boolean isGuestLogin = SP.getBoolean(activity, Constants.IS_GUEST_LOGIN, false);
        boolean isGuestRecharge = SP.getBoolean(activity, Constants.IS_GUEST_RECHARGE, false);
        long touristBeginTime = SP.getLong(activity, Constants.GUEST_RECHARGE_ALERT_TIME, 0);
        boolean alertOutofDay = false;
        long dayCount = getTimeDifference(touristBeginTime, FLAG_DAY);
        // Example: a last alert 8 days ago gives 8 > 7 and qualifies, while 7 days 23 hours gives
        // 7 and does not.
        if (dayCount > DAY_GUEST_CHARGE_ALERT || touristBeginTime == 0) {
            alertOutofDay = true;
        }
        if (isGuestRecharge && isGuestLogin && alertOutofDay) {
            SP.putBoolean(activity, Constants.IS_ALERT_GUEST_LOGIN, true);
            Calendar cal = Calendar.getInstance();
            SP.putLong(activity, Constants.GUEST_RECHARGE_ALERT_TIME, cal.getTimeInMillis());
            return true;
        } else {
            return !isAlertGuestLogin;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; that
     * exception and any other one give false.
     */
    public static boolean isInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            return false;
        }
        return packageInfo != null;
    }


    /**
     * 是否横屏
     *
     * @return true 横屏   false 竖屏
     */
    public static boolean isHorizontal(Activity activity) {
        DisplayMetrics display = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(display);
        // A square display, with width equal to height, counts as portrait.
        if (display.widthPixels > display.heightPixels) {
            return true;
        }
        return false;
    }

    /**
     * 获取图片的 Bitmap 对象
     *
     * @param url 必须是一张图片的网络地址
     */
    @Deprecated
    public static Bitmap getImageBitmap(String url) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        Bitmap bitmap = null;
        try {
            HttpResponse execute = client.execute(get);
            // 得到返回的状态码，http 请求成功时为200
            int statusCode = execute.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK != statusCode) { // 如果组装的url 不对，statusCode 可能会返回404
                return null;
            }
            InputStream content = execute.getEntity().getContent();// 获得 http
            // 返回的结果组装成输入流
            bitmap = BitmapFactory.decodeStream(content);
        } catch (Exception e) {
            LogUtil.d(TAG, "getImageBitmap Exception:" + e.toString());
        } finally {
            LogUtil.d(TAG, "getImageBitmap finally");
            client.getConnectionManager().shutdown();
        }
        return bitmap;
    }

    /**
     * Returns the label of this app's own package, or an empty string when the lookup throws
     * NameNotFoundException. The method is synchronized on the Utils class.
     */
    public static synchronized String getAppName(Context context) {
        String appName = "";
        PackageManager packageManager;

        try {
            packageManager = context.getPackageManager();
            appName = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;

    }

    public static void setHideVirtualKey(Window window){

        int uiOptions;
        // IMMERSIVE_STICKY exists only from KitKat on; it keeps the bars hidden and lets them
        // reappear briefly on an edge swipe. Older versions get LOW_PROFILE instead.
        if( Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // hide nav bar
        }else {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        // The flags go on the decor view, so they apply to the whole window.
        window.getDecorView().setSystemUiVisibility(uiOptions);


    }


    /**
     * 判断虚拟导航栏是否常驻显示
     */
    public static boolean isNavigationBarShow(Activity activity) {
        try {
            // From API 17, getRealSize gives the whole screen and getSize gives the area left to
            // the app. The result is true only when the widths differ, so a bar that takes height
            // alone gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                Point realSize = new Point();
                display.getSize(size);
                display.getRealSize(realSize);
                return realSize.x != size.x;
            } else {
                // Before API 17, a device with neither a hardware menu key nor a hardware back key
                // is taken to draw an on-screen bar.
                boolean menu = ViewConfiguration.get(activity).hasPermanentMenuKey();
                boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                return !(menu || back);
            }
        } catch (Exception ignored) {
            LogUtil.d(TAG, "isNavigationBarShow has Exception");
            return false;
        }

    }


    /***
     *
     * 获取虚拟导航栏高度
     */
    public static int getNavigationBarHeight(Activity activity) {
        if (!isNavigationBarShow(activity)) {
            LogUtil.d(TAG, "navigationBarHeight is 0");
            return 0;
        }
        try {
            Resources resources = activity.getResources();
            // Looks up the system dimen navigation_bar_height. If it is missing the id is 0, the
            // dimension lookup throws, and the catch returns 0.
            int resourceId = resources.getIdentifier("navigation_bar_height",
                    "dimen", "android");
            //获取NavigationBar的高度
            int navigationBarHeight = resources.getDimensionPixelOffset(resourceId);
            LogUtil.d(TAG, "-navigationBarHeight is: " + navigationBarHeight);
            return navigationBarHeight;
        } catch (Exception ignored) {
            LogUtil.d(TAG, "getNavigationBarHeight has Exception");
            return 0;
        }

    }

    /**
     * 是否需要展示条款
     */
    public static boolean isNeedTerms(Activity activity) {
        String openTerms = XDHelper.getThirdParty(activity, "txwy_is_open_terms");
        String openEuropeTerms = XDHelper.getThirdParty(activity, "txwy_show_europe_terms");
        String showTermsByServer = SP.getString(activity, Constants.SHOW_TERMS_BY_SERVER, "");
        // Terms apply when txwy_is_open_terms is "true", the stored language is "kr", or
        // txwy_show_europe_terms is "true". Once TERMS_AGREE is stored as true, the answer is
        // false.
        if (openTerms.equals("true") || SP.getString(activity, Constants.LANGUAGE,"").equals("kr") || openEuropeTerms.equals("true")) {
            boolean isagree = SP.getBoolean(activity, Constants.TERMS_AGREE, false);
            if (isagree) {
                return false;
            } else {
                // The Europe flag takes precedence even when the other conditions also hold: the
                // answer then depends on SHOW_TERMS_BY_SERVER being "true". For example, with the
                // Europe flag on, no agreement stored and a server value of "", the result is
                // false.
                if (openEuropeTerms.equals("true")) {
                    if (TextUtils.equals("true", showTermsByServer)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 获取系统剪切板内容
     */
    public static String getClipboardContent(Activity activity) {
        // Only the first clip item is read. No clip, or an item with no text such as a URI-only
        // item, leaves the result as an empty string.
        String clipboardContent = "";
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();

        if (clipData != null) {
            ClipData.Item item = clipData.getItemAt(0);
            if (item != null) {
                CharSequence text = item.getText();
                if (text != null) {
                    clipboardContent = text.toString();
                }
            }
        }

        return clipboardContent;
    }

}
