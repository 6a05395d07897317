package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import static standin.StandInServer.json;
import static standin.StandInServer.params;
import static standin.StandInServer.route;
import static standin.StandInServer.send;

/**
 * Stand-in for the passport SDK's backends: the passport API (sign-ins, likes, captcha images and
 * page, on https://api.sample-host.example), the passport's web pages (the *_HOST settings), the pay
 * server (getorder and the Google Play receipt check, on the PAY_HOST setting and testpay.example)
 * and the log service (api-log.example). Accounts, tokens and orders live in memory.
 * An account is made by its first sign-in; a wrong password asks for a captcha from then on, whose
 * code is the number the captcha image shows (its identifier).
 * The passport's settings and web products of each app id are set from the console or a test with
 * {@link #set} and {@link #setProducts}.
 */
public final class PassportEndpoints {
    private static final Map<String, Integer> accounts = new HashMap<>();
    private static final Map<Integer, String> names = new HashMap<>();
    private static final Map<Integer, String> passwords = new HashMap<>();
    private static final Map<Integer, String> tokens = new HashMap<>();
    private static final Map<Integer, String> inTypes = new HashMap<>();
    private static final Map<String, Integer> failures = new HashMap<>();
    private static final Map<String, JSONObject> orders = new HashMap<>();
    private static final Map<String, Integer> likes = new HashMap<>();
    private static final Map<String, Map<String, Integer>> settings = new HashMap<>();
    private static final Map<String, List<String>> products = new HashMap<>();
    private static final Set<String> queued = new HashSet<>();
    private static int nextUid = 10001;

    private PassportEndpoints() {
    }

    /**
     * A setting of app appid, all 0 until set. Sent in each sign-in answer: third_pay (0 Google
     * billing, 1 the pay options, 2 the web page, 3 web pay above third_pay_level), third_pay_level,
     * web_payment_level, store_review (2 never open, 3 open again). queue 1: a device's sign-in is
     * answered with the waiting queue page first, its next one goes through.
     */
    public static synchronized void set(String appid, String name, int value) {
        settings.computeIfAbsent(appid, k -> new HashMap<>()).put(name, value);
    }

    /** All settings of app appid back to 0. */
    public static synchronized void reset(String appid) {
        settings.remove(appid);
    }

    /** The products app appid sells on the web (/passport/pay/inventory), each sku:amount:currency. */
    public static synchronized void setProducts(String appid, List<String> list) {
        products.put(appid, list);
    }

    private static synchronized int setting(String appid, String name) {
        return settings.getOrDefault(appid, Collections.emptyMap()).getOrDefault(name, 0);
    }

    static void register() {
        route("/v1/signin", PassportEndpoints::signIn);
        route("/v1/like", PassportEndpoints::like);
        route("/security/captcha/", PassportEndpoints::captchaImage);
        route("/security/verify", ex -> page(ex, "Enter the code", "<img src=\"/security/captcha/" + params(ex).get("identifier")
                + "\"><form action=\"comet://sdk_web_captcha\"><input name=\"code\"></form>"));
        route("/passport/", PassportEndpoints::pages);
        route("/passport/pay/inventory", PassportEndpoints::inventory);
        route("/passport/queue", ex -> page(ex, "Waiting queue", "<p>Your turn.</p><a href=\"cometid://signin_with_queue?inType="
                + params(ex).get("intype") + "\">Sign in</a>"));
        route("/srv/getorder.ashx", PassportEndpoints::getOrder);
        route("/pay/googleplay/callback.ashx", PassportEndpoints::verifyReceipt);
        route("/lablog.php", ex -> send(ex, 200, "text/plain", "ok"));
    }

    private static synchronized void signIn(HttpExchange ex) throws Exception {
        Map<String, String> p = params(ex);
        String type = p.getOrDefault("type", "");
        if (p.getOrDefault("appid", "").isEmpty()) {
            json(ex, answer(100, "The passport is stopped for this app.").toString());
            return;
        }
        String device = p.get("appid") + "/" + p.get("device_id");
        if (setting(p.get("appid"), "queue") == 1 && queued.add(device)) {
            json(ex, answer(0, "").put("url", StandInServer.BASE + "/passport/queue?intype=" + p.getOrDefault("intype", type)).toString());
            return;
        }
        queued.remove(device);
        String key;
        switch (type) {
            case "txwy":
                key = "txwy:" + p.get("uname");
                Integer uid = accounts.get(key);
                if (uid != null) {
                    int failed = failures.getOrDefault(key, 0);
                    String captcha = p.getOrDefault("captcha", "");
                    if (failed > 0 && !captcha.equals(p.getOrDefault("identifier", "0"))) {
                        json(ex, answer(2, "Please enter the code.").toString());
                        return;
                    }
                    if (!passwords.get(uid).equals(p.get("pwd"))) {
                        failures.put(key, failed + 1);
                        json(ex, answer(1, "Wrong account or password.").toString());
                        return;
                    }
                    failures.remove(key);
                } else if (p.getOrDefault("uname", "").isEmpty() || p.getOrDefault("pwd", "").isEmpty()) {
                    json(ex, answer(1, "Wrong account or password.").toString());
                    return;
                }
                break;
            case "guest": key = "guest:" + p.get("device_id"); break;
            case "facebook": key = "fb:" + p.get("fbid"); break;
            case "google": key = "gg:" + p.get("email"); break;
            case "twitter": key = "tw:" + p.get("twid"); break;
            case "zenlelix": key = "zl:" + p.get("openid"); break;
            case "phonenumber":
                if (p.getOrDefault("code", "").isEmpty()) {
                    json(ex, answer(1, "Wrong code.").toString());
                    return;
                }
                key = "ph:" + p.get("phone");
                break;
            case "testtoken":
                if (!p.getOrDefault("token", "").startsWith("LoginXDOauth")) {
                    json(ex, answer(1, "Bad test token.").toString());
                    return;
                }
                key = "test:" + p.get("token");
                break;
            case "token":
                int tokenUid = parse(p.get("uid"));
                if (!signedIn(tokenUid, p.get("token"))) {
                    json(ex, answer(1, "The sign-in has expired.").toString());
                    return;
                }
                json(ex, user(tokenUid, inTypes.get(tokenUid), p.get("appid")).toString());
                return;
            default:
                json(ex, answer(1, "Unknown sign-in type " + type).toString());
                return;
        }
        int bindUid = parse(p.get("bind_uid"));
        Integer uid = accounts.get(key);
        if (bindUid != 0 && signedIn(bindUid, p.get("bind_token"))) {
            uid = bindUid;
            accounts.put(key, uid);
        } else if (uid == null) {
            uid = nextUid++;
            accounts.put(key, uid);
            names.put(uid, type.equals("txwy") ? p.get("uname") : type + "_" + uid);
            passwords.put(uid, p.getOrDefault("pwd", ""));
        }
        json(ex, user(uid, type, p.get("appid")).toString());
    }

    private static JSONObject user(int uid, String inType, String appid) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(uid, token);
        inTypes.put(uid, inType);
        JSONObject o = answer(0, "");
        o.put("uid", uid);
        o.put("token", token);
        o.put("username", names.get(uid));
        o.put("intype", inType);
        for (String name : new String[]{"third_pay", "third_pay_level", "web_payment_level", "store_review"}) {
            o.put(name, setting(appid, name));
        }
        return o;
    }

    private static synchronized void like(HttpExchange ex) throws Exception {
        Map<String, String> p = params(ex);
        if (!signedIn(parse(p.get("uid")), p.get("token"))) {
            json(ex, answer(1, "Please sign in first.").toString());
            return;
        }
        String target = p.get("svrid") + "/" + p.get("targetid");
        likes.merge(target, 1, Integer::sum);
        json(ex, answer(0, "liked").put("likes", likes.get(target)).toString());
    }

    /** A PNG that shows the identifier n of /security/captcha/{n}, which is its code. */
    private static void captchaImage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String code = path.substring(path.lastIndexOf('/') + 1);
        // the console cannot show the picture, so it is said in words
        System.out.println("passport stand-in: captcha image " + code);
        BufferedImage img = new BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xfff3e0));
        g.fillRect(0, 0, 160, 60);
        g.setColor(new Color(0x4e342e));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 32));
        g.drawString(code, 16, 42);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    /** The passport's pages: each names what it got and links to the commands of its kind. */
    private static void pages(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        String links;
        if (path.endsWith("/login")) {
            links = "<a href=\"comet://sdk_web_login?type=guest\">Guest</a> <a href=\"comet://sdk_web_login?type=fb\">Facebook</a>"
                    + " <a href=\"comet://sdk_web_login?type=gg\">Google</a> <a href=\"comet://sdk_web_login?type=tw\">Twitter</a>";
        } else if (path.startsWith("/passport/pay")) {
            links = p.containsKey("status") ? "<a href=\"comet://sdk_webview_close\">Close</a>"
                    : "<a href=\"" + path + "?status=fail&msg=declined\">Pay</a> <a href=\"comet://sdk_webview_close\">Cancel</a>";
        } else if (path.startsWith("/passport/service")) {
            links = "<a href=\"comet://sdk_question_callback\">Send</a>";
        } else {
            links = "<a href=\"comet://sdk_webview_terms\">Terms</a> <a href=\"comet://sdk_web_game_quit\">Quit</a>";
        }
        page(ex, path, "<p>" + p + "</p>" + links);
    }

    private static synchronized void inventory(HttpExchange ex) throws Exception {
        JSONArray list = new JSONArray();
        for (String product : products.getOrDefault(params(ex).get("appid"), Collections.emptyList())) {
            String[] f = product.split(":");
            list.put(new JSONObject().put("sku", f[0]).put("amount", Double.parseDouble(f[1])).put("currency", f[2]));
        }
        json(ex, answer(0, "").put("products", list).toString());
    }

    private static synchronized void getOrder(HttpExchange ex) throws Exception {
        Map<String, String> p = params(ex);
        if (parse(p.get("passportid")) == 0) {
            json(ex, answer(1, "Please sign in first.").toString());
            return;
        }
        String orderId = "ORD" + (orders.size() + 1);
        orders.put(orderId, new JSONObject().put("pid", p.get("pid")).put("amount", p.get("amount"))
                .put("currency", p.get("currency")).put("delivered", false));
        json(ex, answer(0, orderId).toString());
    }

    /** A receipt passes when its payload names an order of ours for the same product, not yet delivered. */
    private static synchronized void verifyReceipt(HttpExchange ex) throws Exception {
        Map<String, String> p = params(ex);
        JSONObject purchase = new JSONObject(new JSONObject(p.get("receipt")).getString("INAPP_PURCHASE_DATA"));
        String orderId = new JSONObject(purchase.optString("developerPayload", "{}")).optString("orderid");
        JSONObject order = orders.get(orderId);
        if (order == null || !order.getString("pid").equals(purchase.optString("productId"))) {
            json(ex, answer(1, "Unknown order.").toString());
        } else if (order.getBoolean("delivered")) {
            json(ex, answer(1, "The order was delivered already.").toString());
        } else {
            order.put("delivered", true);
            json(ex, answer(0, "ok").put("currency", order.getString("currency")).put("price", order.getString("amount")).toString());
        }
    }

    private static boolean signedIn(int uid, String token) {
        return uid != 0 && token != null && token.equals(tokens.get(uid));
    }

    private static JSONObject answer(int ret, String msg) throws Exception {
        return new JSONObject().put("ret", ret).put("msg", msg);
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void page(HttpExchange ex, String title, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
    }
}
