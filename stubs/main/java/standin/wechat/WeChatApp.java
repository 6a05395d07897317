package standin.wechat;

import android.content.Context;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * Stand-in for the WeChat app, which is not on this device: it sends the game what WeChat sends,
 * through the served WeChat SDK's own channel: a pay result to <package>.wxapi.WXPayEntryActivity
 * and a message to show to <package>.wxapi.WXEntryActivity.
 */
public final class WeChatApp {
    private WeChatApp() {
    }

    /** errCode: 0 paid, -2 cancelled by the user, anything else failed */
    public static void sendPayResponse(Context context, int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.errStr = errCode == 0 || errCode == -2 ? "" : "payment failed (" + errCode + ")";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        send(context, ".wxapi.WXPayEntryActivity", bundle);
    }

    /** A message the user opens in WeChat, carrying extInfo for the game. */
    public static void showMessage(Context context, String extInfo) {
        WXAppExtendObject appExtend = new WXAppExtendObject();
        appExtend.extInfo = extInfo;
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(appExtend);
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        send(context, ".wxapi.WXEntryActivity", bundle);
    }

    private static void send(Context context, String entry, Bundle bundle) {
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.targetClassName = context.getPackageName() + entry;
        args.content = "weixin://sendresp?appid=" + context.getPackageName();
        args.bundle = bundle;
        MMessageActV2.send(context, args);
    }
}
