/*
 * Runs XD API calls over HttpURLConnection. request wraps one blocking call in
 * Observable.fromCallable, so nothing is sent until subscription, and the work runs on the
 * subscribing scheduler. call builds the URL from the host string, the path and the common query
 * parameters. It sends a GET or a JSON POST, then unwraps the data field with Gson. Every failure
 * is logged and leaves as an XDGError.
 */
package com.xd.intl.common.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xd.intl.common.R;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.TDSLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import io.reactivex.Observable;

/**
 * The XD API (host: string xdg_api_host). Answers are {"code": 0, "msg": "", "data": ...}; a non-zero
 * code or a failed request becomes an XDGError.
 */
public class Api {
    private static final Api INSTANCE = new Api();
    private final Gson gson = new Gson();
    private final CommonApiService commonApiService = new CommonApiService(this);

    public static Api getInstance() {
        return INSTANCE;
    }

    public CommonApiService getCommonApiService() {
        return commonApiService;
    }

    /** GET when body is null, otherwise POST of body as JSON; emits data read as type. */
    public <T> Observable<T> request(String path, Object body, Type type) {
        return Observable.fromCallable(() -> call(path, body, type));
    }

    private <T> T call(String path, Object body, Type type) throws Exception {
        // Common parameters go into the query string in map order. Keys are not encoded; values
        // are URL-encoded as UTF-8, and a null value becomes "null". Example: clientId c1 and lang
        // en give path?clientId=c1&lang=en.
        StringBuilder url = new StringBuilder(LifeUtil.getApp().getString(R.string.xdg_api_host)).append(path);
        char separator = '?';
        for (Map.Entry<String, String> param : CommonParameterManager.getInstance().getCommonParams().entrySet()) {
            url.append(separator).append(param.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            separator = '&';
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        // Both timeouts are 15 seconds. A timeout surfaces as an exception and is rewrapped below
        // with code -1.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream. read returns an
            // empty string when that stream is null.
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            JsonObject answer;
            try {
                answer = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                // A body that is not JSON, including an empty one, reports the HTTP status as the
                // code.
                throw new XDGError(status, "bad answer from " + path + ": HTTP " + status);
            }
            // Without a code field the HTTP status is used instead, so a 200 answer that lacks a
            // code fails with code 200.
            int code = answer.has("code") ? answer.get("code").getAsInt() : status;
            if (code != 0) {
                throw new XDGError(code, answer.has("msg") ? answer.get("msg").getAsString() : "HTTP " + status);
            }
            JsonElement data = answer.get("data");
            if (data == null || data.isJsonNull()) {
                // A successful answer has to carry non-null data; otherwise the call fails with
                // code -1.
                throw new XDGError(-1, "no data in the answer of " + path);
            }
            return gson.fromJson(data, type);
        } catch (XDGError e) {
            TDSLogger.e(path + " failed: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            TDSLogger.e(path + " failed: " + e);
            throw new XDGError(-1, String.valueOf(e.getMessage()));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the stream in 4096-byte chunks until read returns -1, then decodes the bytes
            // as UTF-8.
            for (int n; (n = stream.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
