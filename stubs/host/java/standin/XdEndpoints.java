package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static standin.StandInServer.body;
import static standin.StandInServer.json;
import static standin.StandInServer.params;
import static standin.StandInServer.route;
import static standin.StandInServer.send;

/**
 * Stand-in for the XD API (agreements, sign-in, user centre, bug reports, Google Play receipts and
 * the web payment page). Answers are {"code": 0, "msg": "", "data": ...} built from the request;
 * every request is kept in {@link #RECEIVED} ("METHOD path body") for the tests to read.
 */
public final class XdEndpoints {
    public static final List<String> RECEIVED = new CopyOnWriteArrayList<>();
    /** set by a test: the payment service is down (503) */
    public static volatile boolean paymentDown;
    /** kid -> user id of the signed-in sessions */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private XdEndpoints() {
    }

    static void register() {
        route("/api/agreement/v1/config", ex -> {
            String region = params(ex).getOrDefault("region", "DF");
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/agreement/";
            ok(ex, "{\"agreementRegion\":\"" + region + "\",\"agreementVersion\":\"1.0\",\"agreementUrl\":\"" + base
                    + "all?region=" + region + "\",\"agreements\":[{\"type\":\"terms-of-service\",\"url\":\"" + base
                    + "terms-of-service?region=" + region + "\"},{\"type\":\"privacy-policy\",\"url\":\"" + base
                    + "privacy-policy?region=" + region + "\"}]}");
        });
        route("/agreement/", ex -> html(ex, "<h1>" + ex.getRequestURI().getPath().substring(11) + "</h1>"));
        route("/api/agreement/v1/confirm", ex -> {
            JsonObject in = request(ex);
            JsonObject out = new JsonObject();
            out.add("agreementRegion", in.get("agreementRegion"));
            out.add("agreementVersion", in.get("agreementVersion"));
            out.add("userId", in.get("userId"));
            ok(ex, out.toString());
        });
        route("/api/login/v1", ex -> {
            JsonObject in = request(ex);
            String type = in.has("type") ? in.get("type").getAsString() : "";
            String token = in.has("token") ? in.get("token").getAsString() : "";
            if (type.isEmpty() || token.isEmpty()) {
                json(ex, "{\"code\":40100,\"msg\":\"invalid sign-in token\"}");
                return;
            }
            String userId = String.valueOf(Math.abs(hash(type + ":" + token)) % 1_000_000_000L);
            String kid = hex(8);
            SESSIONS.put(kid, userId);
            ok(ex, "{\"id\":\"" + userId + "\",\"loginType\":\"" + type + "\",\"accessToken\":{\"kid\":\"" + kid
                    + "\",\"macKey\":\"" + hex(16) + "\"}}");
        });
        route("/user-center", ex -> {
            String userId = SESSIONS.get(params(ex).getOrDefault("kid", ""));
            html(ex, userId == null ? "<p>session expired, please sign in again</p>" : "<h1>User " + userId + "</h1>");
        });
        route("/api/report/v1", ex -> {
            request(ex);
            ok(ex, "{\"reportId\":" + RECEIVED.size() + "}");
        });
        route("/api/payment/v1/google/receipt", ex -> {
            JsonObject in = request(ex);
            if (paymentDown) {
                send(ex, 503, "application/json", "{\"code\":503,\"msg\":\"payment service unavailable\"}");
                return;
            }
            String token = in.has("purchaseToken") ? in.get("purchaseToken").getAsString() : "";
            ok(ex, "{\"isSuccess\":" + (!token.isEmpty() && in.has("xdOrderId")) + "}");
        });
        route("/payment/web", ex -> {
            if (ex.getRequestURI().getPath().equals("/payment/web/result")) {
                html(ex, "<p>" + params(ex).get("status") + "</p>");
                return;
            }
            Map<String, String> p = params(ex);
            html(ex, "<h1>" + p.get("productName") + " " + p.get("price") + "</h1>"
                    + "<a href=\"/payment/web/result?status=fail&msg=declined\">Pay</a> <a href=\"/payment/web/result?status=cancel\">Cancel</a>");
        });
    }

    private static JsonObject request(HttpExchange ex) throws java.io.IOException {
        String text = new String(body(ex), StandardCharsets.UTF_8);
        RECEIVED.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + text);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void ok(HttpExchange ex, String data) throws java.io.IOException {
        json(ex, "{\"code\":0,\"msg\":\"\",\"data\":" + data + "}");
    }

    private static void html(HttpExchange ex, String body) throws java.io.IOException {
        send(ex, 200, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
    }

    private static long hash(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            long v = 0;
            for (int i = 0; i < 8; i++) {
                v = (v << 8) | (d[i] & 0xff);
            }
            return v;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
