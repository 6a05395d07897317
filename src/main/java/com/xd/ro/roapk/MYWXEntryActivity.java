/*
 * Handles requests that WeChat sends through the ShareSDK handler activity. A request carrying a
 * message opens this app through its launch intent. A show request whose payload is an app-extend
 * object displays that object's extInfo in a toast.
 */
package com.xd.ro.roapk;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class MYWXEntryActivity extends WechatHandlerActivity {
    @Override
    public void onGetMessageFromWXReq(WXMediaMessage wxMediaMessage) {
        if (wxMediaMessage != null) {

			// The intent is the package's launcher entry, so an incoming WeChat request opens the
			// app's main entry activity.
			Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
			startActivity(iLaunchMyself);
        }
    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage wxMediaMessage) {
        // Only app-extend payloads are shown. Other media types, or a message without a media
        // object, are ignored.
        if (wxMediaMessage != null && wxMediaMessage.mediaObject != null
                && (wxMediaMessage.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject appInfo = (WXAppExtendObject) wxMediaMessage.mediaObject;
            Toast.makeText(this, appInfo.extInfo, Toast.LENGTH_SHORT).show();
        }
    }
}
