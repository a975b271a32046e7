/*
 * Part of the replacement server in stubs/ (not the real service): the IM, sign-in, upload and
 * directory servers that the client calls do not exist here, so this small program stands in for
 * them. Store is its in-memory state, loaded from seed.json; every answer is computed from it.
 * Callers hold the Store's monitor (synchronized (store)) while they read or change it.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

public class Store {

    public static final String PREFIX = "oa:";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class User {
        public String id, loginId, password, name, city, org, phone, email;

        public String im() {
            return PREFIX + id;
        }
    }

    public static class Group {
        public String id, name, owner, logo = "", desc = "";
        public int max;
        /** imusername → owner | manager | member, in join order */
        public final LinkedHashMap<String, String> members = new LinkedHashMap<String, String>();
    }

    /** A stored message: the decoded fields of the frame as the server stamped them. */
    public static class Msg {
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public long ts;
        public boolean recalled;
        /** imusernames that still have to get it (offline when it was sent) */
        public final Set<String> pending = new LinkedHashSet<String>();

        public String get(String key) {
            String v = fields.get(key);
            return v == null ? "" : v;
        }
    }

    public String latestVersion, updateUrl;
    /** the HTTP base URL of the running server, e.g. http://127.0.0.1:8080; set when it starts */
    public String base;
    /** by id */
    public final LinkedHashMap<String, User> users = new LinkedHashMap<String, User>();
    /** imusername → (buddy imusername → contact group id) */
    public final Map<String, LinkedHashMap<String, String>> buddies = new HashMap<String, LinkedHashMap<String, String>>();
    /** by group id */
    public final LinkedHashMap<String, Group> groups = new LinkedHashMap<String, Group>();
    public final List<Msg> messages = new ArrayList<Msg>();
    /** uploaded and generated files by name */
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** sign-in token → user id */
    public final Map<String, String> tokens = new HashMap<String, String>();
    /** imusername → publickey handed out by the dispatch call */
    public final Map<String, String> publickeys = new HashMap<String, String>();
    /** user id → time of the last usage report */
    public final Map<String, Long> lastUse = new HashMap<String, Long>();
    private long nextMessageId = 1;

    public static Store load(Path seed) throws Exception {
        JSONObject o = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        Store s = new Store();
        s.latestVersion = o.getString("latestVersion");
        s.updateUrl = o.getString("updateUrl");
        JSONArray us = o.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject j = us.getJSONObject(i);
            User u = new User();
            u.id = j.getString("id");
            u.loginId = j.getString("loginId");
            u.password = j.getString("password");
            u.name = j.getString("name");
            u.city = j.getString("city");
            u.org = j.getString("org");
            u.phone = j.getString("phone");
            u.email = j.getString("email");
            s.users.put(u.id, u);
        }
        JSONArray bs = o.getJSONArray("buddies");
        for (int i = 0; i < bs.length(); i++) {
            s.addBuddies(PREFIX + bs.getJSONArray(i).getString(0), PREFIX + bs.getJSONArray(i).getString(1), "我的好友");
        }
        JSONArray gs = o.getJSONArray("groups");
        for (int i = 0; i < gs.length(); i++) {
            JSONObject j = gs.getJSONObject(i);
            Group g = new Group();
            g.id = j.getString("id");
            g.name = j.getString("name");
            g.owner = PREFIX + j.getString("owner");
            g.desc = j.getString("desc");
            g.max = j.getInt("max");
            g.members.put(g.owner, "owner");
            for (Object m : j.getJSONArray("managers")) {
                g.members.put(PREFIX + m, "manager");
            }
            for (Object m : j.getJSONArray("members")) {
                g.members.put(PREFIX + m, "member");
            }
            s.groups.put(g.id, g);
        }
        return s;
    }

    /** The user with this id or login name, or null. */
    public User user(String idOrLogin) {
        if (idOrLogin == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.id.equals(idOrLogin) || u.loginId.equals(idOrLogin)) {
                return u;
            }
        }
        return null;
    }

    /** The user with this imusername, or null. */
    public User userByIm(String im) {
        return im != null && im.startsWith(PREFIX) ? users.get(im.substring(PREFIX.length())) : null;
    }

    /** The avatar URL handed out for a user (a file the server generates and serves). */
    public String logoUrl(User u) {
        return base + "/files/avatar_" + u.id + ".png";
    }

    /** Makes a and b buddies of each other. */
    public void addBuddies(String a, String b, String contactGroup) {
        buddyMap(a).put(b, contactGroup);
        buddyMap(b).put(a, contactGroup);
    }

    public LinkedHashMap<String, String> buddyMap(String im) {
        LinkedHashMap<String, String> m = buddies.get(im);
        if (m == null) {
            m = new LinkedHashMap<String, String>();
            buddies.put(im, m);
        }
        return m;
    }

    /** Stamps a new message with its id and time and keeps it. */
    public Msg newMessage(Map<String, String> fields) {
        Msg m = new Msg();
        m.fields.putAll(fields);
        m.ts = stamp(m.fields);
        messages.add(m);
        return m;
    }

    /** Gives a frame the next messageid and now as messagetime and sendtime; returns now. */
    public long stamp(Map<String, String> fields) {
        long now = System.currentTimeMillis();
        fields.put("messageid", newMessageId());
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now));
        fields.put("messagetime", time);
        fields.put("sendtime", time);
        return now;
    }

    /** A fresh messageid for a frame that is sent but not kept (notices, replies); same sequence as newMessage. */
    public String newMessageId() {
        return String.valueOf(nextMessageId++);
    }

    /** 32 random hex characters: tokens, publickeys, names of stored files. Needs no lock. */
    static String newToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** The stored message with this messagekey, or null. */
    public Msg messageByKey(String key) {
        for (Msg m : messages) {
            if (m.get("messagekey").equals(key)) {
                return m;
            }
        }
        return null;
    }
}
