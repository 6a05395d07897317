package com.xd.intl.common.utils;

import android.text.TextUtils;

import java.util.UUID;

/**
 * Choices made in this session (the KR agreement's optional push boxes) and the device's guest id.
 */
public class CurrentSessionDataManager {
    private static final CurrentSessionDataManager INSTANCE = new CurrentSessionDataManager();
    private volatile boolean krOptionalDayPushSelected;
    private volatile boolean krOptionalNightPushSelected;

    public static CurrentSessionDataManager getInstance() {
        return INSTANCE;
    }

    public boolean isKrOptionalDayPushSelected() {
        return krOptionalDayPushSelected;
    }

    public void setKrOptionalDayPushSelected(boolean selected) {
        krOptionalDayPushSelected = selected;
    }

    public boolean isKrOptionalNightPushSelected() {
        return krOptionalNightPushSelected;
    }

    public void setKrOptionalNightPushSelected(boolean selected) {
        krOptionalNightPushSelected = selected;
    }

    /** The generic agreement dialog has no optional rule box, so it is never selected. */
    public boolean isKrOptionalRuleSelected() {
        return false;
    }

    /** One id per installation, made on first use. */
    public synchronized String getGuestUniqueID() {
        SP sp = SP.getSP("xdg_device");
        String id = sp.getString("guest_unique_id", null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.putString("guest_unique_id", id);
        }
        return id;
    }
}
