package com.xd.intl.common;

/**
 * The game's SDK settings, read from assets/XDConfig.json.
 */
public class XDConfig {
    public String clientId;
    /** "CN" for the Chinese mainland build, otherwise the global one */
    public String region;
    public TapSdkConfig tapSdkConfig;
    public WeChatConfig weChatConfig;

    public static class TapSdkConfig {
        public String serverUrl;
    }

    public static class WeChatConfig {
        public String appId;
    }
}
