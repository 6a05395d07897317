/*
 * Builds the query parameters that Api adds to each request, kept in a fixed order by a
 * LinkedHashMap.
 */
package com.xd.intl.common.net;

import android.os.Build;

import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.utils.CurrentSessionDataManager;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.XDConfigManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters sent with every request. Device parameters are collected only once the user has
 * agreed to the agreements.
 */
public class CommonParameterManager {
    private static final CommonParameterManager INSTANCE = new CommonParameterManager();
    /**
     * Once initAfterAgreementAgreed sets it, nothing in this class clears it. It is volatile
     * because requests build their URLs off the main thread.
     */
    private volatile boolean agreementAgreed;

    public static CommonParameterManager getInstance() {
        return INSTANCE;
    }

    public void initAfterAgreementAgreed() {
        agreementAgreed = true;
    }

    public Map<String, String> getCommonParams() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("clientId", XDConfigManager.getInstance().getXDClientId());
        params.put("lang", XDGSDK.getLanguageLocale().toLanguageTag());
        // The region is left out when it is null, rather than sent as text.
        String region = EnvHelper.getTargetCountryOrRegion();
        if (region != null) {
            params.put("region", region);
        }
        // Example after agreement: clientId, lang, region, did, model and os, in that order.
        // Before agreement, only the first three are sent.
        if (agreementAgreed) {
            params.put("did", CurrentSessionDataManager.getInstance().getGuestUniqueID());
            params.put("model", Build.MODEL);
            params.put("os", Build.VERSION.RELEASE);
        }
        return params;
    }
}
