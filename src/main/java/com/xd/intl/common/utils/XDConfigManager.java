/*
 * Loads XDConfig.json from the app's assets with Gson on first request and keeps it. The region
 * and client id getters read through it.
 */
package com.xd.intl.common.utils;

import com.xd.intl.common.XDConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads assets/XDConfig.json once.
 */
public class XDConfigManager {
    private static final String CONFIG_FILE = "XDConfig.json";
    private static final XDConfigManager INSTANCE = new XDConfigManager();
    private volatile XDConfig xdConfig;

    public static XDConfigManager getInstance() {
        return INSTANCE;
    }

    /** null when the file is missing or unreadable */
    public synchronized XDConfig getXdConfig() {
        // Stays null after a failed read, so the next call tries the file again.
        if (xdConfig == null) {
            try (InputStream in = LifeUtil.getApp().getAssets().open(CONFIG_FILE)) {
                xdConfig = new com.google.gson.Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), XDConfig.class);
            } catch (Exception e) {
                TDSLogger.e("read " + CONFIG_FILE + " error: " + e.getMessage());
            }
        }
        return xdConfig;
    }

    public boolean isRegionTypeCN() {
        XDConfig config = getXdConfig();
        // The region comparison ignores case, so "cn" also counts; no config means not CN.
        return config != null && "CN".equalsIgnoreCase(config.region);
    }

    public String getXDClientId() {
        XDConfig config = getXdConfig();
        // Returns an empty client id when the config could not be read.
        return config == null ? "" : config.clientId;
    }
}
