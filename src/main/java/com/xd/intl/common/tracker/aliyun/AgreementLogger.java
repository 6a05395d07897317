/*
 * Writes agreement prompt and consent events to TDSLogger at info level, with the attempt count,
 * account, region and version in the text. Nothing is sent anywhere.
 */
package com.xd.intl.common.tracker.aliyun;

import com.xd.intl.common.utils.TDSLogger;

/**
 * Agreement events of the log service (logged only).
 */
public class AgreementLogger {
    private static final AgreementLogger INSTANCE = new AgreementLogger();

    public static AgreementLogger getInstance() {
        return INSTANCE;
    }

    public void loginAskPrivacy(int times, String account, String region, String version) {
        TDSLogger.i("agreement asked: times=" + times + ", account=" + account + ", region=" + region + ", version=" + version);
    }

    /**
     * The remark is appended without a label, after the version.
     */
    public void loginAgreePrivacy(int times, String account, String region, String version, String remark) {
        TDSLogger.i("agreement agreed: times=" + times + ", account=" + account + ", region=" + region
                + ", version=" + version + ", " + remark);
    }
}
