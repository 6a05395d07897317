package com.xd.intl.payment.exceptions

/** A store request that did not succeed, with the store's response code. */
class PayFlowException(val resultCode: Int, message: String?) : Exception(message)
