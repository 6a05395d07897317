package com.xd.intl.common.base;

import java.util.HashMap;
import java.util.Map;

/**
 * An SDK error: a code and a message (a Throwable, so that it travels through Rx streams).
 */
public class XDGError extends Exception {
    private final int code;
    private final Map<String, Object> errorDataMap = new HashMap<>();

    public XDGError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public Map<String, Object> getErrorDataMap() {
        return errorDataMap;
    }

    @Override
    public String toString() {
        return "XDGError{code=" + code + ", message=" + getMessage() + "}";
    }
}
