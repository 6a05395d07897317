package com.xd.intl.common.global

import com.xd.intl.common.bean.XDGUser

/**
 * The signed-in user of this session (null when signed out).
 */
object GlobalUserStore {
    @Volatile
    var currentXDUser: XDGUser? = null
}
