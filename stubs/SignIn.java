/*
 * Part of the replacement server in stubs/ (not the real service): a plain stand-in for the
 * sign-in service. It checks the seed users' passwords, always asks for a 6-digit dynamic code
 * and prints it on the console (as an SMS gateway would), hands out tokens, answers getUserInfo,
 * and runs the QR login, where a "phone" confirms a QR code with one HTTP call:
 *   GET /phone/confirm?uuid=<uuid>&user=<loginId or id>&pwd=<password>
 * (without uuid it confirms the QR code issued last).
 */
package stubs;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SignIn {

    /** a QR code expires this long after it was issued (or confirmed); tests may shorten it */
    public volatile long qrTtlMillis = 2 * 60 * 1000L;
    /** a dynamic code and its tempToken stay valid this long */
    private static final long CODE_TTL_MILLIS = 5 * 60 * 1000L;

    private static class Pending {
        String userId, code;
        long issued;
    }

    private static class Qr {
        String uuid, userId;
        long issued, confirmedAt;
        boolean scanned, confirmed, used;
    }

    private final Store store;
    private final SecureRandom random = new SecureRandom();
    /** tempToken → the password check it stands for; guarded by store */
    private final Map<String, Pending> pending = new HashMap<String, Pending>();
    /** user id → last dynamic code sent; guarded by store */
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    /** uuid → QR login; guarded by store */
    private final LinkedHashMap<String, Qr> qrs = new LinkedHashMap<String, Qr>();
    private String lastUuid;

    SignIn(Store store) {
        this.store = store;
    }

    /** The last dynamic code "sent by SMS" to this user (id or login name), or null. */
    public String lastDynamicCode(String loginName) {
        synchronized (store) {
            Store.User u = store.user(loginName);
            return u == null ? null : lastCodes.get(u.id);
        }
    }

    /** The uuid of the QR code issued last, or null. */
    public String lastQrUuid() {
        synchronized (store) {
            return lastUuid;
        }
    }

    // ---------------------------------------------------------------- password + dynamic code

    /** OAAuthAct.do: windowsAppLogin and verifyDynamicpwdWithTempToken. */
    void oaAuth(HttpReq r) throws IOException {
        String method = r.p("method");
        if ("windowsAppLogin".equals(method)) {
            passwordLogin(r);
        } else if ("verifyDynamicpwdWithTempToken".equals(method)) {
            verifyCode(r);
        } else {
            r.fail(400, "unknown method: " + method);
        }
    }

    private void passwordLogin(HttpReq r) throws IOException {
        String password;
        try {
            password = StubDes.decrypt(r.p("pwd"), StubDes.LOGIN_KEY);
        } catch (Exception e) {
            password = null;
        }
        JSONObject o = new JSONObject();
        String sms = null;
        synchronized (store) {
            Store.User u = store.user(r.p("name"));
            if (u == null || password == null || !u.password.equals(password)) {
                o.put("code", 0);
                o.put("msg", "用户名或密码错误");
            } else {
                String tempToken = Store.newToken();
                Pending p = new Pending();
                p.userId = u.id;
                p.code = String.format("%06d", random.nextInt(1000000));
                p.issued = System.currentTimeMillis();
                pending.put(tempToken, p);
                lastCodes.put(u.id, p.code);
                sms = "[sms] dynamic code for " + u.loginId + ": " + p.code;
                o.put("code", 1);
                o.put("msg", "ok");
                o.put("tempToken", tempToken);
                o.put("dynamicpwd", 1);
            }
        }
        if (sms != null) {
            System.out.println(sms);
        }
        r.json(200, o);
    }

    private void verifyCode(HttpReq r) throws IOException {
        JSONObject o = new JSONObject();
        synchronized (store) {
            String tempToken = r.p("tempToken");
            Pending p = pending.get(tempToken);
            Store.User u = p == null ? null : store.users.get(p.userId);
            String err = null;
            int id = 0;
            if (p == null || u == null || System.currentTimeMillis() - p.issued > CODE_TTL_MILLIS) {
                pending.remove(tempToken);
                err = "登录已过期，请重新登录";
            } else if (r.has("username") && store.user(r.p("username")) != u) {
                err = "用户名不匹配";
            } else if (!p.code.equals(r.p("dynamicPwd"))) {
                err = "动态口令错误";
            } else {
                try {
                    id = Integer.parseInt(u.id);
                } catch (NumberFormatException e) {
                    err = "用户编号无效";
                }
            }
            if (err != null) {
                o.put("code", 0);
                o.put("msg", err);
            } else {
                pending.remove(tempToken);
                String token = Store.newToken();
                store.tokens.put(token, u.id);
                JSONObject data = new JSONObject();
                data.put("token", token);
                data.put("id", id);
                o.put("code", 1);
                o.put("msg", "ok");
                o.put("data", data);
            }
        }
        r.json(200, o);
    }

    // ---------------------------------------------------------------- getUserInfo

    /** appLoginAct.do?method=getUserInfo&OAInterEncryptPara=… */
    void userInfo(HttpReq r) throws IOException {
        if (!"getUserInfo".equals(r.p("method"))) {
            r.fail(400, "unknown method: " + r.p("method"));
            return;
        }
        String[] dec = StubDes.decryptAny(r.p("OAInterEncryptPara"));
        if (dec == null) {
            r.fail(400, "OAInterEncryptPara cannot be decrypted");
            return;
        }
        JSONObject req = new JSONObject(dec[1]);
        JSONObject o = new JSONObject();
        synchronized (store) {
            String resourceId = req.optString("resourceIdRsa", "");
            String token = req.optString("token", "");
            String tokenUser = store.tokens.get(token);
            Store.User u = tokenUser == null ? null : store.users.get(tokenUser);
            int id = 0;
            boolean ok = u != null && u.id.equals(resourceId);
            if (ok) {
                try {
                    id = Integer.parseInt(u.id);
                } catch (NumberFormatException e) {
                    ok = false;
                }
            }
            if (!ok) {
                o.put("code", 0);
                o.put("message", "用户信息不存在或登录已失效");
            } else {
                JSONObject d = new JSONObject();
                d.put("id", id);
                d.put("loginId", u.loginId);
                d.put("name", u.name);
                d.put("city", u.city);
                d.put("imgUrl", store.logoUrl(u));
                d.put("departmentName", u.org);
                d.put("mobile", u.phone);
                d.put("email", u.email);
                o.put("code", 1);
                o.put("message", "ok");
                o.put("data", d);
            }
        }
        r.json(200, encrypted(o, dec[0]));
    }

    static JSONObject encrypted(JSONObject plain, String key) throws IOException {
        try {
            JSONObject o = new JSONObject();
            o.put("OAInterEncrypt", StubDes.encrypt(HttpReq.ascii(plain.toString()), key));
            return o;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------- QR login

    /** TwoDimensionLoginAct.do: getUuid, longConnection, confirmConnection, getMessageByDimensionUuid. */
    void qr(HttpReq r) throws IOException {
        String method = r.p("method");
        if ("getUuid".equals(method)) {
            String uuid;
            synchronized (store) {
                pruneQrs();
                Qr q = new Qr();
                q.uuid = Store.newToken();
                q.issued = System.currentTimeMillis();
                qrs.put(q.uuid, q);
                lastUuid = q.uuid;
                uuid = q.uuid;
            }
            JSONObject o = new JSONObject();
            o.put("code", 0);
            o.put("data", uuid);
            r.jsonp(o);
        } else if ("longConnection".equals(method) || "confirmConnection".equals(method)) {
            boolean scanStep = "longConnection".equals(method);
            JSONObject o = new JSONObject();
            synchronized (store) {
                Qr q = qrs.get(r.p("twoDimensionUuid"));
                if (q == null || q.used || expired(q)) {
                    o.put("code", 409);
                    o.put("message", "二维码已过期");
                } else if (scanStep ? q.scanned : q.confirmed) {
                    o.put("code", scanStep ? 201 : 200);
                } else {
                    o.put("code", 0);
                }
            }
            r.jsonp(o);
        } else if ("getMessageByDimensionUuid".equals(method)) {
            JSONObject o = new JSONObject();
            String uuid = null;
            try {
                uuid = new JSONObject(StubDes.decrypt(r.p("param"), StubDes.LOGIN_KEY)).optString("twoDimensionUuid", null);
            } catch (Exception e) {
                // stays null
            }
            synchronized (store) {
                Qr q = uuid == null ? null : qrs.get(uuid);
                if (q == null || q.used || expired(q) || !q.confirmed) {
                    o.put("code", 0);
                    o.put("message", q != null && !q.used && !q.confirmed && !expired(q) ? "二维码尚未确认" : "二维码已过期");
                } else {
                    q.used = true;
                    String token = Store.newToken();
                    store.tokens.put(token, q.userId);
                    JSONObject data = new JSONObject();
                    data.put("token", token);
                    data.put("userid", q.userId);
                    o.put("code", 1);
                    o.put("data", data);
                }
            }
            String body;
            try {
                body = StubDes.encrypt(HttpReq.ascii(o.toString()), StubDes.LOGIN_KEY);
            } catch (Exception e) {
                throw new IOException(e);
            }
            // the whole body is the ciphertext
            r.text(200, body);
        } else {
            r.fail(400, "unknown method: " + method);
        }
    }

    /** /v2/login/loginAct.do?method=toLoginIndex&twoDimensionUuid=…: the QR image as PNG. */
    void qrImage(HttpReq r) throws IOException {
        String uuid = r.p("twoDimensionUuid");
        boolean known;
        synchronized (store) {
            known = qrs.containsKey(uuid);
        }
        if (!"toLoginIndex".equals(r.p("method")) || !known) {
            r.fail(404, "unknown QR code");
            return;
        }
        r.bytes(200, "image/png", qrPng(uuid));
    }

    /** /phone/confirm?uuid=&user=&pwd=: the phone scans and confirms the QR code for that user. */
    void phoneConfirm(HttpReq r) throws IOException {
        JSONObject o = new JSONObject();
        int status = 200;
        synchronized (store) {
            Store.User u = store.user(r.p("user"));
            String uuid = r.has("uuid") ? r.p("uuid") : lastUuid;
            Qr q = uuid == null ? null : qrs.get(uuid);
            if (u == null || !u.password.equals(r.p("pwd"))) {
                status = 403;
                o.put("code", 0);
                o.put("msg", "用户名或密码错误");
            } else if (q == null || q.used || expired(q)) {
                status = 410;
                o.put("code", 0);
                o.put("msg", "二维码已过期");
            } else {
                q.scanned = true;
                q.confirmed = true;
                q.confirmedAt = System.currentTimeMillis();
                q.userId = u.id;
                o.put("code", 1);
                o.put("msg", "confirmed");
                o.put("uuid", q.uuid);
                o.put("user", u.loginId);
            }
        }
        r.json(status, o);
    }

    /** Caller holds store. */
    private boolean expired(Qr q) {
        long now = System.currentTimeMillis();
        return q.confirmed ? now - q.confirmedAt > qrTtlMillis : now - q.issued > qrTtlMillis;
    }

    /** Forgets QR codes long past their time. Caller holds store. */
    private void pruneQrs() {
        long now = System.currentTimeMillis();
        Iterator<Qr> it = qrs.values().iterator();
        while (it.hasNext()) {
            Qr q = it.next();
            if (now - Math.max(q.issued, q.confirmedAt) > qrTtlMillis + 10 * 60 * 1000L) {
                it.remove();
            }
        }
    }

    /**
     * A QR-like picture derived from the uuid: three finder squares and a 25×25 module pattern
     * from SHA-256 hashes of the uuid. It is not a scannable code; the phone confirms by HTTP.
     */
    static byte[] qrPng(String uuid) throws IOException {
        final int n = 25, scale = 8, margin = 4;
        boolean[] bits = new boolean[n * n];
        try {
            int i = 0;
            for (int round = 0; i < bits.length; round++) {
                byte[] h = MessageDigest.getInstance("SHA-256").digest((uuid + "#" + round).getBytes(StandardCharsets.UTF_8));
                for (int k = 0; k < h.length * 8 && i < bits.length; k++, i++) {
                    bits[i] = ((h[k / 8] >> (k % 8)) & 1) == 1;
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        int size = (n + 2 * margin) * scale;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        g.setColor(Color.BLACK);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                boolean finder = (x < 8 && y < 8) || (x >= n - 8 && y < 8) || (x < 8 && y >= n - 8);
                if (!finder && bits[y * n + x]) {
                    g.fillRect((margin + x) * scale, (margin + y) * scale, scale, scale);
                }
            }
        }
        int[][] corners = {{0, 0}, {n - 7, 0}, {0, n - 7}};
        for (int[] c : corners) {
            int px = (margin + c[0]) * scale, py = (margin + c[1]) * scale;
            g.setColor(Color.BLACK);
            g.fillRect(px, py, 7 * scale, 7 * scale);
            g.setColor(Color.WHITE);
            g.fillRect(px + scale, py + scale, 5 * scale, 5 * scale);
            g.setColor(Color.BLACK);
            g.fillRect(px + 2 * scale, py + 2 * scale, 3 * scale, 3 * scale);
        }
        g.dispose();
        return Media.png(img);
    }
}
