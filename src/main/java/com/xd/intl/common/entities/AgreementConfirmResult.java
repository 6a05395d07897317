/*
 * Data of the confirm endpoint's answer, filled in by Gson. toString prints all three fields for
 * the logs.
 */
package com.xd.intl.common.entities;

public class AgreementConfirmResult {
    public String agreementRegion;
    public String agreementVersion;
    public String userId;

    @Override
    public String toString() {
        return "AgreementConfirmResult{region=" + agreementRegion + ", version=" + agreementVersion + ", userId=" + userId + "}";
    }
}
