package com.quadatra.voice.lib.model.msg;

/**
 * Stand-in for the voice library's login reply (code 2, outside code that no registry serves):
 * result 0 is success.
 */
public class LoginRes {
    private final int result;
    private final String msg;

    public LoginRes(int result, String msg) {
        this.result = result;
        this.msg = msg;
    }

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }
}
