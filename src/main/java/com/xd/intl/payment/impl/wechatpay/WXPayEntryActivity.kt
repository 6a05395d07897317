/*
 * Receives WeChat's payment result, turns it into a local broadcast and closes itself. onCreate
 * and onNewIntent pass the launching intent to the WeChat SDK, which calls back onReq or onResp on
 * this activity. onResp sends one of the companion result codes on the channel named
 * WX_BROAD_CAST_NAME, where WechatPayTaskImpl listens. A receiver registered in onCreate and
 * removed in onDestroy registers the app id again when WeChat broadcasts its refresh action.
 */
package com.xd.intl.payment.impl.wechatpay

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xd.intl.common.utils.SimpleLocalBroadcastManager
import com.xd.intl.common.utils.TDSLogger
import com.xd.intl.common.utils.XDConfigManager

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private var wxApi: IWXAPI? = null
    private var wxBroadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app id comes from the XD config through a safe-call chain, so it is null when no
        // WeChat config is present.
        val wxAppId = XDConfigManager.getInstance().getXdConfig()?.weChatConfig?.appId
        try {
            wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true)
            wxApi?.handleIntent(intent, this)
        } catch (e: Exception) {
            TDSLogger.e("wxApi handleIntent exception: " + e.message)
        }

        // Whenever WeChat sends its refresh action, this registers the app id again.
        wxBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    wxApi?.registerApp(wxAppId)
                } catch (e: Exception) {
                    TDSLogger.e("onReceive WeChat refresh wxapp action and registerApp error: " + e.message)
                }
            }
        }
        registerReceiver(wxBroadcastReceiver, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent before the SDK handles it.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        //暂时无请求
    }

    override fun onResp(resp: BaseResp?) {
        TDSLogger.i("wechat pay onResp type: " + resp?.type + ", errCode: " + resp?.errCode)
        // Only pay responses are broadcast; a null response or any other type goes straight to
        // finish.
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> { //  成功
                    SimpleLocalBroadcastManager.getBroadCastManager(WX_BROAD_CAST_NAME)
                        .sendBroadcast(RESULT_ACTION_SUCCESS)
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> { //  取消
                    SimpleLocalBroadcastManager.getBroadCastManager(WX_BROAD_CAST_NAME)
                        .sendBroadcast(RESULT_ACTION_CANCEL)
                }
                else -> { // default other failed
                    // Any other error code reports FAILED with WeChat's errStr under the key msg,
                    // which WechatPayTaskImpl reads back.
                    SimpleLocalBroadcastManager.getBroadCastManager(WX_BROAD_CAST_NAME)
                        .sendBroadcast(RESULT_ACTION_FAILED, mapOf("msg" to resp.errStr))
                }
            }
        }
        // The activity only relays the result, so it closes after every response without a
        // transition animation.
        overridePendingTransition(0, 0)
        finish()
    }

    override fun onDestroy() {
        // Removes the receiver registered in onCreate so it stops receiving once the activity is
        // gone.
        wxBroadcastReceiver?.run { unregisterReceiver(this) }
        super.onDestroy()
    }

    companion object {
        // 成功
        const val RESULT_ACTION_SUCCESS = 1
        // 失败
        const val RESULT_ACTION_FAILED = -1
        // 取消
        const val RESULT_ACTION_CANCEL = -2

        const val WX_BROAD_CAST_NAME = "broad_cast_wechat"
    }
}
