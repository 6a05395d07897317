package com.xd.intl.common.bean;

/**
 * One agreement of a config: its type ("terms-of-service", "privacy-policy", ...) and page.
 */
public class XDGAgreement {
    public String type;
    public String url;

    public XDGAgreement(String type, String url) {
        this.type = type;
        this.url = url;
    }
}
