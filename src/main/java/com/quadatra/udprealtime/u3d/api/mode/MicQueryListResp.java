package com.quadatra.udprealtime.u3d.api.mode;

import java.util.List;

/**
 * The mic list as Unity's onMicQueryListResp receives it: {"userMicInfos":[...]}.
 */
public class MicQueryListResp {
    private List userMicInfos;

    public void setUserMicInfos(List userMicInfos) {
        this.userMicInfos = userMicInfos;
    }
}
