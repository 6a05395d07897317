/*
 * DEFAULT is never sent: loginByType replaces it with the cached type or with GUEST.
 */
package com.xd.intl.common.entities;

public enum LoginEntryType {
    DEFAULT, GUEST, APPLE, GOOGLE, FACEBOOK, TAP_TAP, LINE, TWITTER, STEAM
}
