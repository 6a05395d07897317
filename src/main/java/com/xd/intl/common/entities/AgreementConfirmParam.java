/*
 * Immutable request body for the agreement confirm upload. CommonApiService serializes it with
 * Gson as the JSON POST body, and the field names become the JSON keys.
 */
package com.xd.intl.common.entities;

import java.util.Map;

/**
 * The agreement a user signed, as uploaded to the server.
 */
public class AgreementConfirmParam {
    public final String clientId;
    public final String deviceCode;
    public final String agreementRegion;
    public final String agreementVersion;
    public final String userId;
    public final Map<String, Object> extra;

    public AgreementConfirmParam(String clientId, String deviceCode, String agreementRegion, String agreementVersion,
                                 String userId, Map<String, Object> extra) {
        this.clientId = clientId;
        this.deviceCode = deviceCode;
        this.agreementRegion = agreementRegion;
        this.agreementVersion = agreementVersion;
        this.userId = userId;
        // The extra map is kept by reference, so later changes to it show up in the body.
        this.extra = extra;
    }
}
