/*
 * Starts a WeChat Pay payment from a URL-encoded order string and reports the outcome through
 * XDGPaymentCallback. goRealPay first checks the app id and the order string. It then registers a
 * one-shot receiver on the channel that WXPayEntryActivity broadcasts to, builds a PayReq with
 * parseOrderInfoStr and sends it. Failures before or during sending are reported at once and the
 * receiver is removed. Otherwise the result arrives later, when WXPayEntryActivity relays WeChat's
 * response, as 0 for success, 1 for cancel or -1 for failure.
 */
package com.xd.intl.payment.impl.wechatpay

import android.app.Activity

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.SimpleLocalBroadcastManager
import com.xd.intl.common.utils.TDSLogger
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.payment.api.AbsPayTask
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.wallet.XDGPaymentResult

import java.net.URLDecoder

class WechatPayTaskImpl : AbsPayTask() {

    /**
     * Created on the first goRealPay call and reused by later calls on the same instance;
     * registerApp runs only when it is created.
     */
    private var wxApi: IWXAPI? = null

    override fun goRealPay(
        activity: Activity,
        orderInfoStr: String?,
        paymentCallback: XDGPaymentCallback<Any?>?
    ) {
        val wxAppId = XDConfigManager.getInstance().getXdConfig()?.weChatConfig?.appId

        if (wxAppId.isNullOrEmpty()) {
            paymentCallback?.onPaymentCallbackReal(
                XDGPaymentResult(
                    -1,
                    "the wx_app_id is null or empty, please check your XDConfig.json file"
                ), getPurchaseEventParametersBean()
            )
            return
        }

        if (orderInfoStr.isNullOrEmpty()) {
            paymentCallback?.onPaymentCallbackReal(
                XDGPaymentResult(
                    -1,
                    "made a exception while start WechatPay, the orderInfoStr is null or empty"
                ), getPurchaseEventParametersBean()
            )
            return
        }

        val localBroadcastManager =
            SimpleLocalBroadcastManager.getBroadCastManager(WXPayEntryActivity.WX_BROAD_CAST_NAME)
        // Drops any receiver still on this channel, such as one from an earlier payment that never
        // got a result, so only this call's callback hears the next broadcast.
        localBroadcastManager.unRegisterReceiver()
        // The receiver removes itself before handling the result, so each broadcast completes this
        // payment only once.
        localBroadcastManager.registerReceiver { resultCode, bundle ->
            localBroadcastManager.unRegisterReceiver()
            // msg is sent only with failure broadcasts; a missing or non-String value gives null,
            // and an exception while reading it gives an empty string.
            val resultInfo = try {
                bundle["msg"] as? String
            } catch (e: Exception) {
                TDSLogger.e(e.message)
                ""
            }
            // Maps the activity's codes to results: 1 becomes 0, -2 becomes 1 with "user cancel",
            // and any other code becomes -1 with the message.
            when (resultCode) {
                WXPayEntryActivity.RESULT_ACTION_SUCCESS -> { // 成功
                    paymentCallback?.onPaymentCallbackReal(
                        XDGPaymentResult(
                            0,
                            null
                        ), getPurchaseEventParametersBean()
                    )
                }
                WXPayEntryActivity.RESULT_ACTION_CANCEL -> { // 取消
                    paymentCallback?.onPaymentCallbackReal(
                        XDGPaymentResult(
                            1,
                            "user cancel"
                        ), getPurchaseEventParametersBean()
                    )
                }
                else -> { // 默认 失败
                    paymentCallback?.onPaymentCallbackReal(
                        XDGPaymentResult(
                            -1,
                            resultInfo
                        ), getPurchaseEventParametersBean()
                    )
                }
            }
        }
        // Stays false unless sendReq returns true; the finally block reads it to decide whether to
        // drop the receiver.
        var sendResult = false
        try {
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(activity, wxAppId, true)
                wxApi?.registerApp(wxAppId)
            }
            if (wxApi == null || wxApi?.isWXAppInstalled == false) {
                paymentCallback?.onPaymentCallbackReal(
                    XDGPaymentResult(
                        -1,
                        "WeChat not installed"
                    ), getPurchaseEventParametersBean()
                )
                // This return still passes through finally, so the receiver is removed here too.
                return
            }
            // true only means the request was handed to WeChat; the payment outcome comes later
            // through the receiver.
            sendResult = wxApi?.sendReq(parseOrderInfoStr(orderInfoStr)) == true
            if (!sendResult) {
                paymentCallback?.onPaymentCallbackReal(
                    XDGPaymentResult(
                        -1,
                        "WechatPay send request return false"
                    ), getPurchaseEventParametersBean()
                )
            }
        } catch (e: Throwable) {
            // Catching Throwable means errors from creating the API or building the request are
            // reported as -1 with their message.
            TDSLogger.e("wxApi sendReq fail: " + e.message)
            paymentCallback?.onPaymentCallbackReal(
                XDGPaymentResult(
                    -1,
                    e.message
                ), getPurchaseEventParametersBean()
            )
        } finally {
            // No result will come when the request never reached WeChat.
            if (!sendResult) localBroadcastManager.unRegisterReceiver()
        }
    }

    /**
     * Splits the order string on & into key=value pairs, URL-decodes both sides and copies the
     * known WeChat keys into a PayReq. For example, appid=wx1&sign=a%2Bb gives appId wx1 and sign
     * a+b. A pair without = throws on param[1], and that pair is logged and skipped. A repeated
     * key keeps its last value, and a missing key leaves its field null.
     */
    private fun parseOrderInfoStr(orderInfoStr: String): PayReq {
        val wxRequest = PayReq()
        val wxParams = mutableMapOf<String, Any?>()
        val orderParams = orderInfoStr.split("&")

        // 解析参数
        orderParams.forEach { paramStr ->
            try {
                val param = paramStr.split("=")
                val key = URLDecoder.decode(param[0], "UTF-8")
                val value = URLDecoder.decode(param[1], "UTF-8")
                wxParams[key] = value
            } catch (e: Exception) {
                TDSLogger.e("parseOrderInfoStr error: " + e.message)
            }
        }

        // 构造 PayReq
        try {
            wxRequest.apply {
                appId = wxParams["appid"] as? String
                partnerId = wxParams["partnerid"] as? String
                prepayId = wxParams["prepayid"] as? String
                packageValue = wxParams["package"] as? String
                nonceStr = wxParams["noncestr"] as? String
                timeStamp = wxParams["timestamp"] as? String
                sign = wxParams["sign"] as? String
            }
            // The request fields, sign included, are logged only when debug logging is enabled.
            if (EnvHelper.isLogDebuggable()) {
                TDSLogger.d("payreq params: appId=" + wxRequest.appId + ", partnerId=" + wxRequest.partnerId + ", prepayId=" + wxRequest.prepayId + ", packageValue=" + wxRequest.packageValue + ", nonceStr=" + wxRequest.nonceStr + ", timeStamp=" + wxRequest.timeStamp + ", sign=" + wxRequest.sign)
            }
        } catch (e: Exception) {
            TDSLogger.e("parseOrderInfoStr generate request error: " + e.message)
        }
        // Returned even when building failed, so the caller always gets a PayReq, possibly with
        // null fields.
        return wxRequest
    }

    override fun getPayChannelType() = 3

    override fun getPayChannelName() = "WeChatPay"
}
