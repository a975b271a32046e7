/*
 * Part of the replacement server in stubs/ (not the real service): the stand-in for the user
 * directory (UserDetailsAct.do): getLotUserDetail, fuzzyQuery and the usage report
 * insertOrUpdateIsLimit. Requests and answers are DES-wrapped (OAInterEncryptPara /
 * OAInterEncrypt) with whichever of the client's key strings fits the request.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

class Directory {

    private final Store store;

    Directory(Store store) {
        this.store = store;
    }

    void handle(HttpReq r) throws IOException {
        String method = r.p("method");
        if (!"getLotUserDetail".equals(method) && !"fuzzyQuery".equals(method) && !"insertOrUpdateIsLimit".equals(method)) {
            r.fail(400, "unknown method: " + method);
            return;
        }
        String[] dec = StubDes.decryptAny(r.p("OAInterEncryptPara"));
        if (dec == null) {
            r.fail(400, "OAInterEncryptPara cannot be decrypted");
            return;
        }
        JSONObject req = new JSONObject(dec[1]);
        if ("getLotUserDetail".equals(method)) {
            r.json(200, SignIn.encrypted(lotUserDetail(req), dec[0]));
        } else if ("fuzzyQuery".equals(method)) {
            r.json(200, SignIn.encrypted(fuzzyQuery(req), dec[0]));
        } else {
            JSONObject o = new JSONObject();
            synchronized (store) {
                Store.User u = store.user(req.optString("resourceId", ""));
                if (u != null) {
                    store.lastUse.put(u.id, System.currentTimeMillis());
                }
                o.put("code", u != null ? 1 : 0);
                if (u == null) {
                    o.put("msg", "用户不存在");
                }
            }
            r.json(200, o);
        }
    }

    /** {"IsSuccess":"1","ErrMsg":"","data":[ChatUser…]} in request order; unknown names skipped. */
    private JSONObject lotUserDetail(JSONObject req) {
        JSONArray data = new JSONArray();
        synchronized (store) {
            for (String name : req.optString("SoufunNames", "").split(",")) {
                Store.User u = store.user(name.trim());
                if (u == null) {
                    continue;
                }
                JSONObject c = new JSONObject();
                c.put("SoufunId", u.id);
                c.put("SoufunName", u.id);
                c.put("TrueName", u.name);
                c.put("LogoUrl", store.logoUrl(u));
                c.put("CityName", u.city);
                c.put("OrgName", u.org);
                c.put("Phone", u.phone);
                c.put("Officeemail", u.email);
                data.put(c);
            }
        }
        JSONObject o = new JSONObject();
        o.put("IsSuccess", data.length() > 0 ? "1" : "0");
        o.put("ErrMsg", data.length() > 0 ? "" : "用户不存在");
        o.put("data", data);
        return o;
    }

    /** Users whose name, id or login name contains name, paged by start/limit, as hits. */
    private JSONObject fuzzyQuery(JSONObject req) {
        String key = req.optString("name", "").trim();
        int start = toInt(req.optString("start", "0"), 0);
        int limit = toInt(req.optString("limit", "20"), 20);
        JSONArray hits = new JSONArray();
        int total = 0;
        synchronized (store) {
            for (Store.User u : store.users.values()) {
                if (!u.name.contains(key) && !u.id.contains(key) && !u.loginId.contains(key)) {
                    continue;
                }
                if (total >= start && hits.length() < limit) {
                    JSONObject h = new JSONObject();
                    h.put("username", u.id);
                    h.put("realname", u.name);
                    h.put("imusername", u.im());
                    h.put("logourl", store.logoUrl(u));
                    h.put("usertype", "oa");
                    h.put("sname", u.org);
                    hits.put(h);
                }
                total++;
            }
        }
        JSONObject o = new JSONObject();
        o.put("total", String.valueOf(total));
        o.put("hits", hits);
        return o;
    }

    static int toInt(String s, int fallback) {
        try {
            return Math.max(0, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
