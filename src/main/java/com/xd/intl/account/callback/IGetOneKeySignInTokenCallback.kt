/*
 * Reports a one-key sign-in outcome: a token, a cancellation or a switch request.
 */
package com.xd.intl.account.callback

interface IGetOneKeySignInTokenCallback {
    fun onTokenResult(token: String, extras: String? = null)
    fun onLoginCancel()
    fun onLoginSwitch(switchType: SwitchType)
}
