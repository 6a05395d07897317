/*
 * Maps each endpoint to Api.request. fetchAgreementConfig passes no body and so is a GET; the
 * other methods send their body as a JSON POST. The returned Observables are cold, so each
 * subscription sends a new request.
 */
package com.xd.intl.common.net;

import com.google.gson.JsonObject;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.entities.AgreementConfig;
import com.xd.intl.common.entities.AgreementConfirmParam;
import com.xd.intl.common.entities.AgreementConfirmResult;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;

/**
 * The XD API's common endpoints.
 */
public class CommonApiService {
    private final Api api;

    CommonApiService(Api api) {
        this.api = api;
    }

    public Observable<AgreementConfig> fetchAgreementConfig() {
        return api.request("/api/agreement/v1/config", null, AgreementConfig.class);
    }

    public Observable<AgreementConfirmResult> uploadAgreementConfirm(AgreementConfirmParam param) {
        return api.request("/api/agreement/v1/confirm", param, AgreementConfirmResult.class);
    }

    /** Signs in with a sign-in service's token (for guests: the device id). */
    public Observable<XDGUser> login(String type, String token) {
        Map<String, String> body = new HashMap<>();
        body.put("type", type);
        // Example body: {"type":"GOOGLE","token":t}. HashMap does not fix the key order.
        body.put("token", token);
        return api.request("/api/login/v1", body, XDGUser.class);
    }

    public Observable<JsonObject> report(String userId, String title, String content, String extras) {
        Map<String, String> body = new HashMap<>();
        body.put("userId", userId);
        body.put("title", title);
        body.put("content", content);
        body.put("extras", extras);
        // The answer still has to carry non-null data, because Api fails otherwise.
        return api.request("/api/report/v1", body, JsonObject.class);
    }
}
