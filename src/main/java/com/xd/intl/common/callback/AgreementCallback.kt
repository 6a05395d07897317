package com.xd.intl.common.callback

/**
 * User Agreement
 */
interface AgreementCallback {
    /**
     * User agree to agreement.
     */
    fun onAgree(extras: String)

    /**
     * Disagree confirm.
     */
    fun onDisagreeConfirm()
}
