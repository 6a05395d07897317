package com.quadatra.voice.lib.model.msg;

import java.util.List;

/**
 * Stand-in for the voice library's mic list reply (code 16, outside code that no registry
 * serves): the ids of the room's members on the mic.
 */
public class MicQueryListRes {
    private final List<String> micInfoList;

    public MicQueryListRes(List<String> micInfoList) {
        this.micInfoList = micInfoList;
    }

    public List<String> getMicInfoList() {
        return micInfoList;
    }
}
