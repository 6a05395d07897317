/*
 * Bridges a Unity game to native Android services. Unity calls the public TDSG_ methods on this
 * activity, and most of them forward to one static TDSGCore. Results go back asynchronously
 * through UnityPlayer.UnitySendMessage to the "TDSG" object. onCreate must run before any TDSG_
 * call because it creates tdsgCore, and TDSG_InitSDK supplies the activity that later core calls
 * rely on. Some calls are moved onto the UI thread with runOnUiThread; the others run on the
 * thread that calls them.
 */
package com.jallatec.oversea;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;
import com.xd.intl.account.XDGAccount;
import com.xd.intl.common.callback.XDGUserStatusChangeCallback;
import com.xd.share.XDGShare;
import com.xd.share.callback.XDGShareCallback;
import com.zenlelix.RODevelop.UnitySavePicActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class TDSGActivity extends UnitySavePicActivity
{
    /**
     * Shared by every method here and replaced on each onCreate; any TDSG_ call made before
     * onCreate dereferences null.
     */
    static TDSGCore tdsgCore;
    /**
     * Holds the current activity so it can be cast back to Activity when passed to TDSGCore.
     */
    static Context mContext;
    /**
     * The token arrives asynchronously; only a successful fetch reaches Unity through
     * TDSGGetFireBaseToken.
     */
    public void TDSG_GetFireBaseToken()
    {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure the error is only logged, so the Unity side gets no reply at all for
                // that request.
                if (!task.isSuccessful()) {
                    Log.w("FCMDemo", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                Log.d("FCMDemo", "token: " + token);
                UnityPlayer.UnitySendMessage("TDSG", "TDSGGetFireBaseToken", token);
            }
        });

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TDSGActivity.mContext = this;
        tdsgCore = new TDSGCore();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    /**
     * When called off the UI thread, InitSDK is queued while TDSG_UpdateUserStatus runs at once,
     * so the status listener is registered before the queued init executes.
     */
    public void TDSG_InitSDK(int preferedLang){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tdsgCore.InitSDK((Activity) TDSGActivity.mContext,preferedLang);
            }
        });
        TDSG_UpdateUserStatus();
    }
    public void TDSG_SetLang(int preferedLang)
    {
        tdsgCore.SetLang(preferedLang);
    }
    public void TDSG_SignIn()
    {
       runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tdsgCore.SignIn();
            }
        });
    }
    public void TDSG_SignInByType(int loginType)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tdsgCore.SignInByType(loginType);
            }
        });
    }
    public void TDSG_SignOut()
    {
        // Unlike sign-in, this runs on the caller's thread rather than being posted to the UI
        // thread.
        tdsgCore.SignOut((Activity) TDSGActivity.mContext);
    }
    public void TDSG_UpdateUserStatus()
    {
        // Each call adds another listener. Only the logout status is forwarded to Unity; every
        // other status is just logged.
        XDGAccount.addUserStatusChangeCallback(new XDGUserStatusChangeCallback() {
            @Override
            public void userStatusChange(int status, String message) {
                Log.d("bind status",status +":"+message);
                if(status == XDGAccount.STATUS_LOGOUT)
                {
                    UnityPlayer.UnitySendMessage("TDSG", "TDSGPassportUpdated", "LogOut");
                }

            }
        });
    }
    public String TDSG_GetUser()
    {
        return tdsgCore.GetUser();
    }
    public void TDSG_UserCenter()
    {
        tdsgCore.UserCenter();
    }
    public void TDSG_ReportBug(String title, String content, String ext)
    {
        tdsgCore.ReportBug(title,content,ext);
    }
    public void TDSG_StoreReview()
    {
        tdsgCore.StoreReview();
    }
    public void TDSG_TrackEvent(String eventId,String data)
    {
        tdsgCore.TrackEvent(eventId, data);
    }
    public void TDSG_TrackAccount(String passport)
    {
        tdsgCore.TrackAccount(passport);
    }
    public void TDSG_TrackUser(String passport,String gameServer, String serverName, int playerLevel)
    {
        tdsgCore.TrackUser(passport,gameServer,serverName,playerLevel);
    }
    public void TDSG_TrackAchievement()
    {
        tdsgCore.TrackAchievement();
    }
    public void TDSG_TrackTutorial()
    {
        tdsgCore.TrackTutorial();
    }
    public void TDSG_TrackCreateRole()
    {
        tdsgCore.TrackCreateRole();
    }
    /**
     * shareFlavors is passed through as the share channel; see ShareFlavors for its values.
     */
    public void TDSG_ShareURL(String url, String desc, int shareFlavors)
    {
        tdsgCore.ShareURL(url,desc,shareFlavors);
    }
    public void TDSG_ShareImage(String path, String description, int channel)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                 Log.d("TDSG","image path :"+path+"  channel :"+channel+" msg : "+description);
                 // Reports through the shared shareCallback field, which uses the same result
                 // codes as TDSGCore.ShareURL.
                 XDGShare.share(TDSGActivity.this, channel, path, description, shareCallback);
            }
        });
    }
    /**
     * price and currencyCode fill GooglePay's extras1 and extars2 parameters, in that order.
     */
    public void TDSG_TryPay(String productId, String skuDetailsJson, String cpOrderId, String price, String currencyCode)
    {
        //Google XD Platform IAP
        tdsgCore.GooglePay(productId,skuDetailsJson,cpOrderId,price,currencyCode);

    }
    /**
     * Splits a comma-separated list, so "a,b" gives [a, b]. String.split drops trailing empty
     * entries, so "a,b," also gives [a, b], while "" gives one empty id.
     */
    public void TDSG_QueryProducts(String skuList)
    {
        List<String> skuListV = new ArrayList<>();
        String[] strSku = skuList.split(",");
        for (int pos = 0; pos < strSku.length; pos++)
        {
            skuListV.add(strSku[pos]);
        }
        tdsgCore.QueryProducts(skuListV);
    }
    /**
     * On API 29 and later, a MediaStore row is inserted under DCIM/RO with the name "RO-<current
     * millis>.png", and the decoded source file is written into it as PNG. Older versions use the
     * inherited savePictureFileToDCIM.
     */
    public void savePicToDcim(String stringPath) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver manager = getApplicationContext().getContentResolver();
            String fileName = "RO-" + System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // RELATIVE_PATH is required here instead of a file path because scoped storage on API
            // 29+ places the file through MediaStore.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, String.valueOf(Paths.get(Environment.DIRECTORY_DCIM, "RO")));
            Uri insert = manager.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream outputStream = manager.openOutputStream(insert);
            Bitmap bitmap = BitmapFactory.decodeFile(stringPath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } else {
            savePictureFileToDCIM(stringPath);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is reported to Unity, which can then decide whether to call
        // AndroidNativeKill.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            UnityPlayer.UnitySendMessage("TDSG", "TDSGKeyDownBack", "");
        }
        // Returning false marks the event as not handled, and super.onKeyDown is not called.
        return false;
    }
    //调用自定义提示对话框，提示用户再次确认是否退出游戏
    public void AndroidNativeKill(){
        // Posting to the main looper lets Unity call this from any thread, because the dialog must
        // be built and shown on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The dialog is owned by UnityPlayer.currentActivity, while OK finishes this
                // activity.
                AlertDialog alert = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
                alert.setTitle("Tips");
                alert.setMessage("Exit Game?");
                alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        });
    }
    public void TDSG_SetPushServiceEnable(boolean enable)
    {
        Log.d("TDSG","SetPushFireBaseMessageEnable: "+enable);
        tdsgCore.SetCurrentUserPushServiceEnable(enable);
    }
    public boolean TDSG_GetPushServiceEnable()
    {
      return tdsgCore.GetIsCurrentUserPushServiceEnable();
    }
    /**
     * Sends "1" for success, "0" for cancel, or the failure message itself as the TDSGShareResult
     * argument.
     */
    private XDGShareCallback shareCallback = new XDGShareCallback() {
        @Override
        public void shareSuccess() {
            UnityPlayer.UnitySendMessage("TDSG", "TDSGShareResult", "1");
        }
        @Override
        public void shareCancel() {
            UnityPlayer.UnitySendMessage("TDSG", "TDSGShareResult", "0");
        }

        @Override
        public void shareFailed(String message) {
            UnityPlayer.UnitySendMessage("TDSG", "TDSGShareResult", message);
        }
    };
    /**
     * Channel values accepted by the share calls: 0, 1 and 2.
     */
    public interface ShareFlavors {
        int FACEBOOK = 0;
        int LINE = 1;
        int TWITTER = 2;
    }
}
