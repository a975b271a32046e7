/*
 * THE REPLACEMENT SERVER (not the real services). The servers the client calls do not exist
 * here, so this small program stands in for all of them on one HTTP port plus one WebSocket port:
 *   - update check           /platform/app/appCheckUpdateAct.do?method=checkUpdateIM (+ the update download)
 *   - sign-in (stand-in)     OAAuthAct.do (password, dynamic code printed as "[sms] …"),
 *                            appLoginAct.do?method=getUserInfo, TwoDimensionLoginAct.do (QR login),
 *                            /v2/login/loginAct.do?method=toLoginIndex (QR image),
 *                            /phone/confirm?uuid=&user=&pwd= (the phone's part of the QR login)
 *   - IM dispatch            /HttpConnection
 *   - WebSocket IM server    ImServer (ws://127.0.0.1:<ws port>/ws)
 *   - user directory         UserDetailsAct.do: getLotUserDetail, fuzzyQuery, insertOrUpdateIsLimit
 *   - message history        /ClientInterface?command=getChatMsgHistory|getGroupChatMsgHistory
 *   - upload                 /ClientInterface?command=upload (multipart)
 *   - file download          /files/<name> (uploads and generated avatars)
 *   - link preview           /OpenInterface?command=parserHtml&url=… (+ a demo page /page/demo.html)
 * Routing is by path (the client keeps only path and query of its URLs) and method=/command=.
 * All state is in Store, loaded from stubs/seed.json; every answer is computed from it.
 *
 * Run: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubServer
 *      [-Dstub.http=8080] [-Dstub.ws=8081] [-Dstub.seed=stubs/seed.json]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    static final int HISTORY_PAGE = 20;

    public final Store store;
    public ImServer im;
    /** the sign-in stand-in: lastDynamicCode(loginName), lastQrUuid(), qrTtlMillis */
    public final SignIn signIn;
    final Directory directory;
    final Media media;
    private HttpServer http;
    private ExecutorService pool;

    StubServer(Store store) {
        this.store = store;
        this.signIn = new SignIn(store);
        this.directory = new Directory(store);
        this.media = new Media(store);
    }

    /**
     * Loads the seed, starts HTTP on httpPort and the WebSocket server on wsPort (0 = a free
     * port), both on the loopback address.
     */
    public static StubServer start(int httpPort, int wsPort, Path seed) throws Exception {
        StubServer s = new StubServer(Store.load(seed));
        s.startServers(httpPort, wsPort);
        return s;
    }

    private void startServers(int httpPort, int wsPort) throws Exception {
        media.generateFiles();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
        synchronized (store) {
            store.base = "http://127.0.0.1:" + http.getAddress().getPort();
        }
        final AtomicInteger n = new AtomicInteger();
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-http-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
        try {
            im = new ImServer(store, wsPort);
            im.start();
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** The last dynamic code "sent by SMS" to this user (id or login name), or null. */
    public String lastDynamicCode(String loginName) {
        return signIn.lastDynamicCode(loginName);
    }

    /** The uuid of the QR code issued last, or null. */
    public String lastQrUuid() {
        return signIn.lastQrUuid();
    }

    public void stop() {
        if (im != null) {
            try {
                im.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (http != null) {
            http.stop(0);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.getInteger("stub.http", 8080);
        int wsPort = Integer.getInteger("stub.ws", 8081);
        Path seed = Paths.get(System.getProperty("stub.seed", "stubs/seed.json"));
        final StubServer s = start(httpPort, wsPort, seed);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                s.stop();
            }
        }));
        System.out.println("[stub] replacement server (stand-in for the real services)");
        System.out.println("[stub] HTTP      " + s.store.base + "   (client: -Dapp.server=" + s.store.base + ")");
        System.out.println("[stub] WebSocket ws://127.0.0.1:" + s.im.port() + "/ws");
        synchronized (s.store) {
            for (Store.User u : s.store.users.values()) {
                System.out.println("[stub] user " + u.loginId + " / " + u.password + "  (id " + u.id + ")");
            }
        }
        System.out.println("[stub] QR login: curl '" + s.store.base + "/phone/confirm?user=alice&pwd=alice123' confirms the QR code shown last");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- routing

    private void serve(HttpExchange ex) {
        try {
            HttpReq r = new HttpReq(ex);
            String path = r.path;
            String updatePath;
            synchronized (store) {
                updatePath = store.updateUrl;
            }
            if (path.endsWith("/appCheckUpdateAct.do")) {
                checkUpdate(r);
            } else if (path.endsWith("/OAAuthAct.do")) {
                signIn.oaAuth(r);
            } else if (path.endsWith("/appLoginAct.do")) {
                signIn.userInfo(r);
            } else if (path.endsWith("/TwoDimensionLoginAct.do")) {
                signIn.qr(r);
            } else if (path.endsWith("/loginAct.do")) {
                signIn.qrImage(r);
            } else if (path.equals("/phone/confirm")) {
                signIn.phoneConfirm(r);
            } else if (path.endsWith("/HttpConnection")) {
                dispatch(r);
            } else if (path.endsWith("/UserDetailsAct.do")) {
                directory.handle(r);
            } else if (path.endsWith("/ClientInterface")) {
                String command = r.p("command");
                if ("upload".equals(command)) {
                    media.upload(r);
                } else if ("getChatMsgHistory".equals(command) || "getGroupChatMsgHistory".equals(command)) {
                    history(r);
                } else {
                    r.fail(400, "unknown command: " + command);
                }
            } else if (path.endsWith("/OpenInterface")) {
                media.parserHtml(r);
            } else if (path.startsWith("/files/")) {
                media.file(r);
            } else if (path.startsWith("/page/")) {
                media.page(r);
            } else if (path.equals(updatePath)) {
                media.updatePackage(r);
            } else {
                r.fail(404, "no such path: " + path);
            }
        } catch (Throwable t) {
            boolean bad = t instanceof org.json.JSONException;
            if (!bad) {
                t.printStackTrace();
            }
            try {
                JSONObject o = new JSONObject();
                o.put("code", 0);
                o.put("msg", (bad ? "bad request: " : "stub error: ") + t.getMessage());
                byte[] b = HttpReq.ascii(o.toString()).getBytes("US-ASCII");
                ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
                ex.sendResponseHeaders(bad ? 400 : 500, b.length);
                ex.getResponseBody().write(b);
            } catch (Exception ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- H1 update check

    private void checkUpdate(HttpReq r) throws IOException {
        if (!"checkUpdateIM".equals(r.p("method"))) {
            r.fail(400, "unknown method: " + r.p("method"));
            return;
        }
        JSONObject o = new JSONObject();
        synchronized (store) {
            if (store.latestVersion.equals(r.p("version"))) {
                o.put("code", "10");
            } else {
                JSONObject data = new JSONObject();
                data.put("url", store.base + store.updateUrl);
                o.put("code", "1");
                o.put("data", data);
            }
        }
        r.json(200, o);
    }

    // ---------------------------------------------------------------- H10 IM dispatch

    private void dispatch(HttpReq r) throws IOException {
        String username = r.p("username");
        JSONObject o = new JSONObject();
        int status = 200;
        synchronized (store) {
            if (store.userByIm(username) == null) {
                status = 403;
                o.put("wsurl", "");
                o.put("publickey", "");
                o.put("msg", "unknown user: " + username);
            } else {
                String key = Store.newToken();
                store.publickeys.put(username, key);
                o.put("wsurl", "ws://127.0.0.1:" + im.port() + "/ws");
                o.put("publickey", key);
            }
        }
        r.json(status, o);
    }

    // ---------------------------------------------------------------- H16 history

    private void history(HttpReq r) throws IOException {
        String command = r.p("command");
        boolean group = "getGroupChatMsgHistory".equals(command);
        String from = r.p("from"), sendto = r.p("sendto"), groupId = r.p("groupid");
        boolean older = !"n".equals(r.p("fn"));
        long cursor = -1;
        if (r.p("messageid").length() > 0) {
            try {
                cursor = Long.parseLong(r.p("messageid").trim());
            } catch (NumberFormatException e) {
                cursor = -2; // matches nothing
            }
        }
        JSONArray page = new JSONArray();
        int total = 0;
        synchronized (store) {
            List<Store.Msg> all = new ArrayList<Store.Msg>();
            for (Store.Msg m : store.messages) {
                if (m.recalled || !isChat(m.get("command"), group)) {
                    continue;
                }
                boolean mine = group
                        ? groupId.length() > 0 && groupId.equals(m.get("houseid"))
                        : m.get("houseid").length() == 0
                        && ((from.equals(m.get("form")) && sendto.equals(m.get("sendto")))
                        || (sendto.equals(m.get("form")) && from.equals(m.get("sendto"))));
                if (mine) {
                    all.add(m);
                }
            }
            total = all.size();
            if (cursor == -2) {
                all.clear();
            }
            if (cursor >= 0 && !older) {
                // newer than the cursor, oldest first
                for (int i = 0; i < all.size() && page.length() < HISTORY_PAGE; i++) {
                    if (id(all.get(i)) > cursor) {
                        page.put(plain(all.get(i)));
                    }
                }
            } else {
                // older than the cursor (or the latest page), newest first
                for (int i = all.size() - 1; i >= 0 && page.length() < HISTORY_PAGE; i--) {
                    if (cursor < 0 || id(all.get(i)) < cursor) {
                        page.put(plain(all.get(i)));
                    }
                }
            }
        }
        JSONObject o = new JSONObject();
        o.put("command", command);
        o.put("total", String.valueOf(total));
        o.put("pageSize", String.valueOf(HISTORY_PAGE));
        o.put("message", page);
        r.json(200, o);
    }

    private static boolean isChat(String command, boolean group) {
        if (group != command.startsWith("group_")) {
            return false;
        }
        return ImServer.CHAT_LIKE.contains(group ? command.substring("group_".length()) : command);
    }

    private static long id(Store.Msg m) {
        try {
            return Long.parseLong(m.get("messageid"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A stored message as a Chat object with plain values. Caller holds store. */
    private JSONObject plain(Store.Msg m) {
        Store.User sender = store.userByIm(m.get("form"));
        Store.Group g = m.get("houseid").length() > 0 ? store.groups.get(m.get("houseid")) : null;
        JSONObject c = new JSONObject();
        c.put("command", m.get("command"));
        c.put("form", m.get("form"));
        c.put("sendto", m.get("sendto"));
        c.put("houseid", m.get("houseid"));
        c.put("message", m.get("message"));
        c.put("msgContent", m.get("msgContent"));
        c.put("messagekey", m.get("messagekey"));
        c.put("messageid", m.get("messageid"));
        c.put("messagetime", m.get("messagetime"));
        c.put("agentname", or(m.get("agentname"), sender == null ? "" : sender.name));
        c.put("nickname", or(m.get("nickname"), sender == null ? "" : sender.name));
        c.put("icon", or(m.get("icon"), sender == null ? "" : store.logoUrl(sender)));
        c.put("housetitle", or(m.get("housetitle"), g == null ? "" : g.name));
        return c;
    }

    private static String or(String a, String b) {
        return a.length() > 0 ? a : b;
    }
}
