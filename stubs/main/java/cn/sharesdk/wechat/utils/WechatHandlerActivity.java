package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

/**
 * Stand-in for ShareSDK's WeChat entry activity (ShareSDK is not served). WeChat starts it with a
 * request in the WeChat SDK's bundle form; it hands a "get message" request or a "show message"
 * request's message (its app-extend payload) to the subclass, then finishes.
 */
public class WechatHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        int command = extras == null ? 0 : extras.getInt("_wxapi_command_type");
        if (command == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX) {
            onGetMessageFromWXReq(new WXMediaMessage());
        } else if (command == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            ShowMessageFromWX.Req req = new ShowMessageFromWX.Req(extras);
            WXMediaMessage message = new WXMediaMessage();
            if (req.message != null && req.message.mediaObject instanceof com.tencent.mm.opensdk.modelmsg.WXAppExtendObject) {
                WXAppExtendObject appExtend = new WXAppExtendObject();
                appExtend.extInfo = ((com.tencent.mm.opensdk.modelmsg.WXAppExtendObject) req.message.mediaObject).extInfo;
                message.mediaObject = appExtend;
            }
            onShowMessageFromWXReq(message);
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage message) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage message) {
    }
}
