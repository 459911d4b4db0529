/*
 * Stand-in for the SDK's backend (its sign-in and billing service), which can't be had here. A
 * small in-memory HTTP server on 127.0.0.1 that the tests and the example start. It keeps
 * accounts, passwords, bound phones, SMS codes (made at random; read them with smsCode, like an
 * inbox), tokens and orders, and refuses what is wrong. Orders stay unpaid unless a test's own
 * call to markPaid pays one.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendStandIn {
    private static final String[] BANNED_WORDS = {"赌博", "外挂"};

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** The config reply's data. */
    public final JSONObject config = new JSONObject();
    /** Fields put over every login reply's data (fcm fields, register_ttl, delay_pay_list). */
    public final JSONObject loginExtras = new JSONObject();
    /** The list that /box/app/payPostback answers. */
    public final JSONArray payPostbackList = new JSONArray();

    private static class Account {
        String name;
        String pwd;
        String tel = "";
        String wxCode = "";
        String fnUid;
        String openid;
        String token = "";
        String refreshToken = "";
        String maskedToken = "";
    }

    private static class Order {
        String orderId;
        String payId;
        boolean paid;
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        try {
            config.put("can_login", true).put("push_title", "欢迎回来").put("push_text", "今日活动已开启");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code sent to the phone, as the phone's inbox shows it; null when none. */
    public synchronized String smsCode(String tel) {
        return smsCodes.get(tel);
    }

    public synchronized void addAccount(String name, String pwd, String tel) {
        Account account = newAccount(name, pwd);
        account.tel = tel;
    }

    public synchronized String lastOrderId() {
        String last = null;
        for (String id : orders.keySet()) {
            last = id;
        }
        return last;
    }

    public synchronized void markPaid(String orderId) {
        orders.get(orderId).paid = true;
    }

    /** How many requests reached the path. */
    public int count(String path) {
        synchronized (requests) {
            return Collections.frequency(requests, path);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        params.putAll(parse(body.toString("UTF-8")));
        String reply;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            JSONObject json = answer(path, params);
            if (json != null) {
                reply = json.toString();
            } else if (path.startsWith("/box/links") || path.equals("/box/app/direct") || path.startsWith("/h5pay/")) {
                reply = "<html><body>" + path + "</body></html>";
                type = "text/html; charset=utf-8";
            } else {
                reply = "not found";
                status = 404;
            }
        } catch (JSONException e) {
            reply = e.toString();
            status = 500;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/box/app/config":
                return ok(config);
            case "/box/app/login":
                return login(p);
            case "/box/app/sendCode":
                sendCode(p.get("tel"));
                return ok(new JSONObject());
            case "/box/app/accountInfo": {
                Account account = find(p.get("fn_uid"));
                return account == null ? fail(1001, "账号不存在") : ok(accountData(account));
            }
            case "/box/app/getAccPwd":
                return ok(new JSONObject().put("acc", "fn" + digits(6)).put("pwd", "pw" + digits(6)));
            case "/box/app/step":
            case "/box/app/regPostbacked":
            case "/box/app/reportPayPostback":
                return ok(new JSONObject());
            case "/box/app/maskedTel":
                return maskedTel(p);
            case "/box/app/checkMaskedTel":
                return checkMaskedTel(p);
            case "/box/app/updatePwd":
                return updatePwd(p);
            case "/box/app/bindTel":
                return bindTel(p);
            case "/box/app/updateTel":
                return updateTel(p);
            case "/box/app/order":
                return order(p);
            case "/wxpay/site/qr_status": {
                Order order = orders.get(p.get("order_id"));
                if (order == null || !order.payId.equals(p.get("pay_id"))) {
                    return fail(1040, "订单不存在");
                }
                return new JSONObject().put("ret", 0).put("msg", "ok")
                        .put("transaction_id", order.paid ? "T" + order.orderId : "");
            }
            case "/box/app/payPostback":
                return new JSONObject().put("ret", 0).put("msg", "ok").put("delay_pay_list", payPostbackList);
            case "/box/app/msgCheck": {
                String content = p.get("content") == null ? "" : p.get("content");
                for (String word : BANNED_WORDS) {
                    if (content.contains(word)) {
                        return fail(1050, "内容包含敏感词");
                    }
                }
                return ok(new JSONObject());
            }
            default:
                return null;
        }
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("ret", 0).put("msg", "ok").put("data", data);
    }

    private static JSONObject fail(int ret, String msg) throws JSONException {
        return new JSONObject().put("ret", ret).put("msg", msg);
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    private Account newAccount(String name, String pwd) {
        Account account = new Account();
        account.name = name;
        account.pwd = pwd;
        account.fnUid = String.valueOf(100001 + accounts.size());
        account.openid = "op" + digits(12);
        accounts.add(account);
        return account;
    }

    /** By name, fn_uid or openid. */
    private Account find(String id) {
        for (Account account : accounts) {
            if (id != null && (id.equals(account.name) || id.equals(account.fnUid) || id.equals(account.openid))) {
                return account;
            }
        }
        return null;
    }

    private Account byToken(String token) {
        for (Account account : accounts) {
            if (!account.token.isEmpty() && account.token.equals(token)) {
                return account;
            }
        }
        return null;
    }

    private Account byTel(String tel) {
        for (Account account : accounts) {
            if (!account.tel.isEmpty() && account.tel.equals(tel)) {
                return account;
            }
        }
        return null;
    }

    /** The user named by userid, else the one of the token. */
    private Account user(Map<String, String> p) {
        String userid = p.get("userid");
        return userid != null && !userid.isEmpty() ? find(userid) : byToken(p.get("token"));
    }

    private void sendCode(String tel) {
        smsCodes.put(tel, digits(6));
    }

    /** A code once sent to tel: it is used up by a match. */
    private boolean useCode(String tel, String code) {
        if (tel == null || code == null || !code.equals(smsCodes.get(tel))) {
            return false;
        }
        smsCodes.remove(tel);
        return true;
    }

    private static JSONObject accountData(Account account) throws JSONException {
        return new JSONObject().put("fn_uid", account.fnUid).put("openid", account.openid)
                .put("token", account.token).put("is_bind_tel", !account.tel.isEmpty());
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        String type = String.valueOf(p.get("login_type"));
        Account account;
        boolean isNew = false;
        switch (type) {
            case "11":
                account = find(p.get("userid"));
                if ("1".equals(p.get("isReg"))) {
                    if (account != null) {
                        return fail(1010, "账号已存在");
                    }
                    account = newAccount(p.get("userid"), p.get("code"));
                    isNew = true;
                } else if (account == null) {
                    return fail(1011, "账号不存在");
                } else if (!account.pwd.equals(p.get("code"))) {
                    return fail(1012, "密码错误");
                }
                break;
            case "4":
                account = byTel(p.get("tel"));
                if (p.containsKey("refresh_token")) {
                    if (account == null || account.refreshToken.isEmpty() || !account.refreshToken.equals(p.get("refresh_token"))) {
                        return fail(1013, "登录已过期，请重新登录");
                    }
                } else if (!useCode(p.get("tel"), p.get("code"))) {
                    return fail(1002, "验证码错误");
                } else if (account == null) {
                    account = newAccount("tel" + p.get("tel"), "");
                    account.tel = p.get("tel");
                    isNew = true;
                }
                account.refreshToken = "rt" + digits(16);
                break;
            case "2":
                String code = p.get("code");
                account = null;
                for (Account a : accounts) {
                    if (a.wxCode.equals(code)) {
                        account = a;
                    }
                }
                if (code == null || code.isEmpty()) {
                    return fail(1020, "微信授权失败");
                } else if (account == null) {
                    account = newAccount("wx" + digits(8), "");
                    account.wxCode = code;
                    isNew = true;
                }
                break;
            default:
                return fail(1030, "不支持的登录方式");
        }
        account.token = "tk" + digits(16);
        JSONObject data = accountData(account)
                .put("login_type", Integer.parseInt(type))
                .put("is_new", isNew)
                .put("refresh_token", account.refreshToken)
                .put("refresh_token_expired_at", String.valueOf(System.currentTimeMillis() / 1000 + 30 * 86400))
                .put("is_real_named", true).put("need_real_name", false).put("can_login", true)
                .put("cutdown", 0).put("fcm", 0).put("minor_level", 0)
                .put("register_ttl", -1).put("delay_pay_list", new JSONArray());
        for (Iterator<String> keys = loginExtras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, loginExtras.get(key));
        }
        return ok(data);
    }

    /** Sends a code to the account's phone and answers the phone masked, or "" when none is bound. */
    private JSONObject maskedTel(Map<String, String> p) throws JSONException {
        Account account = user(p);
        if (account == null) {
            return fail(1001, "账号不存在");
        }
        if (account.tel.isEmpty()) {
            return ok(new JSONObject().put("tel", ""));
        }
        sendCode(account.tel);
        String tel = account.tel;
        return ok(new JSONObject().put("tel", tel.substring(0, 3) + "****" + tel.substring(7)));
    }

    private JSONObject checkMaskedTel(Map<String, String> p) throws JSONException {
        Account account = user(p);
        if (account == null) {
            return fail(1001, "账号不存在");
        }
        if (!useCode(account.tel, p.get("code"))) {
            return fail(1002, "验证码错误");
        }
        account.maskedToken = "mk" + digits(16);
        return ok(new JSONObject().put("maskedToken", account.maskedToken));
    }

    private JSONObject updatePwd(Map<String, String> p) throws JSONException {
        Account account = user(p);
        if (account == null) {
            return fail(1001, "账号不存在");
        }
        if (account.maskedToken.isEmpty() || !account.maskedToken.equals(p.get("maskedToken"))) {
            return fail(1003, "验证已失效，请重新验证");
        }
        if (p.get("pwd") == null || p.get("pwd").length() < 6) {
            return fail(1004, "密码格式不正确");
        }
        account.pwd = p.get("pwd");
        account.maskedToken = "";
        return ok(new JSONObject());
    }

    /** The code proves the phone it was sent to; that phone becomes the account's. */
    private JSONObject bindTel(Map<String, String> p) throws JSONException {
        Account account = byToken(p.get("token"));
        if (account == null) {
            return fail(1005, "请先登录");
        }
        for (Map.Entry<String, String> sms : new ArrayList<>(smsCodes.entrySet())) {
            if (byTel(sms.getKey()) == null && useCode(sms.getKey(), p.get("code"))) {
                account.tel = sms.getKey();
                account.maskedToken = "mk" + digits(16);
                return ok(new JSONObject().put("maskedToken", account.maskedToken));
            }
        }
        return fail(1002, "验证码错误");
    }

    private JSONObject updateTel(Map<String, String> p) throws JSONException {
        Account account = byToken(p.get("token"));
        if (account == null) {
            return fail(1005, "请先登录");
        }
        if (account.maskedToken.isEmpty() || !account.maskedToken.equals(p.get("maskedToken"))) {
            return fail(1003, "验证已失效，请重新验证");
        }
        if (!useCode(p.get("tel"), p.get("code"))) {
            return fail(1002, "验证码错误");
        }
        account.tel = p.get("tel");
        account.maskedToken = "";
        return ok(new JSONObject());
    }

    private JSONObject order(Map<String, String> p) throws JSONException {
        if (byToken(p.get("token")) == null) {
            return fail(1005, "请先登录");
        }
        Order order = new Order();
        order.orderId = "O" + (orders.size() + 1) + digits(6);
        order.payId = "P" + digits(10);
        orders.put(order.orderId, order);
        return ok(new JSONObject().put("order_id", order.orderId).put("pay_id", order.payId)
                .put("mweb_url", url() + "/h5pay/" + p.get("pay_type") + "/" + order.orderId)
                .put("h5PayRefer", url()));
    }
}
