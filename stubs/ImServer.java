/*
 * Part of the replacement server in stubs/ (not the real service): the WebSocket IM server that
 * the client's NettyClient connects to, at the wsurl that StubServer's /HttpConnection hands out.
 * It binds each socket to the user named by its "username" header, accepts the socket only when
 * the Sec-WebSocket-Protocol header carries the publickey of that user's dispatch call (and never
 * echoes that header), and answers or relays the socket commands of notes/protocol.md §4/§5 from
 * the Store's state. Every value of a frame it sends is URL-encoded, as Chat.getString() writes
 * them, except the plain objects inside getallbytime_ret. All state is touched under
 * synchronized (store).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.AttributeKey;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ImServer {

    private static final AttributeKey<String> USER = AttributeKey.valueOf("stubs.im.user");
    private static final AttributeKey<WebSocketServerHandshaker> SHAKER = AttributeKey.valueOf("stubs.im.shaker");
    /** commands that are messages: stored for history, relayed, kept for offline recipients */
    static final Set<String> CHAT_LIKE = new HashSet<String>(Arrays.asList("chat", "img", "file", "voice"));
    private static final long RECALL_MS = 2 * 60 * 1000L;
    /** pending messages go out this long after a connect, once the client's sync chain has started */
    private static final long PUSH_DELAY_MS = 2000;
    private static final int MAX_FRAME = 100 * 64 * 1024;
    private static final int MAX_BUDDIES = 300;
    private static final int MAX_INVITE = 20;
    /** size limit of a group created through a pushed batchInviteCreate */
    private static final int NEW_GROUP_MAX = 50;

    private final Store store;
    private int port;
    private EventLoopGroup boss, workers;
    private Channel server;
    /** imusername → its current socket */
    private final Map<String, Channel> conns = new HashMap<String, Channel>();
    /** encoded frames (notices, recalls, kicks…) kept for users that were offline */
    private final Map<String, List<String>> queued = new HashMap<String, List<String>>();

    public ImServer(Store store, int port) {
        this.store = store;
        this.port = port;
    }

    public void start() throws Exception {
        boss = new NioEventLoopGroup(1);
        workers = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap();
        b.group(boss, workers).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20), new Handler());
                    }
                });
        server = b.bind("127.0.0.1", port).sync().channel();
        port = ((InetSocketAddress) server.localAddress()).getPort();
        workers.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                List<Channel> all;
                synchronized (store) {
                    all = new ArrayList<Channel>(conns.values());
                }
                for (Channel c : all) {
                    c.writeAndFlush(new TextWebSocketFrame("ping"));
                }
            }
        }, 15, 15, TimeUnit.SECONDS);
        System.out.println("[im] WebSocket IM server on ws://127.0.0.1:" + port + "/ws");
    }

    public int port() {
        return port;
    }

    public void stop() {
        if (server != null) {
            server.close().syncUninterruptibly();
        }
        synchronized (store) {
            for (Channel c : conns.values()) {
                c.close();
            }
            conns.clear();
        }
        if (workers != null) {
            workers.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        }
        if (boss != null) {
            boss.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        }
    }

    public boolean isOnline(String im) {
        synchronized (store) {
            return conns.containsKey(im);
        }
    }

    // ---------------------------------------------------------------- connection

    private class Handler extends SimpleChannelInboundHandler<Object> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            Channel ch = ctx.channel();
            if (msg instanceof FullHttpRequest) {
                handshake(ch, (FullHttpRequest) msg);
            } else if (msg instanceof TextWebSocketFrame) {
                onText(ch, ((TextWebSocketFrame) msg).text());
            } else if (msg instanceof CloseWebSocketFrame) {
                ch.attr(SHAKER).get().close(ch, ((CloseWebSocketFrame) msg).retain());
            } else if (msg instanceof PingWebSocketFrame) {
                ch.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content().retain()));
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            Channel ch = ctx.channel();
            String user = ch.attr(USER).get();
            if (user != null) {
                synchronized (store) {
                    if (conns.get(user) == ch) {
                        conns.remove(user);
                        System.out.println("[im] " + user + " disconnected");
                    }
                }
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            System.out.println("[im] " + cause);
            ctx.close();
        }
    }

    private void handshake(Channel ch, FullHttpRequest req) {
        if (!req.decoderResult().isSuccess() || !"websocket".equalsIgnoreCase(req.headers().get(HttpHeaderNames.UPGRADE))) {
            refuse(ch, HttpResponseStatus.BAD_REQUEST);
            return;
        }
        final String user = decode(nz(req.headers().get("username")));
        String key = req.headers().get(HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL);
        boolean ok;
        synchronized (store) {
            String expected = store.publickeys.get(user);
            ok = expected != null && expected.equals(key);
        }
        if (!ok) {
            System.out.println("[im] refused socket for '" + user + "' (unknown user or publickey)");
            refuse(ch, HttpResponseStatus.FORBIDDEN);
            return;
        }
        // No supported subprotocols: the 101 answer carries no Sec-WebSocket-Protocol.
        WebSocketServerHandshaker hs = new WebSocketServerHandshakerFactory(
                "ws://127.0.0.1:" + port + req.uri(), null, false, MAX_FRAME).newHandshaker(req);
        if (hs == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ch);
            return;
        }
        ch.attr(SHAKER).set(hs);
        hs.handshake(ch, req).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture f) {
                if (f.isSuccess()) {
                    bind(f.channel(), user);
                } else {
                    f.channel().close();
                }
            }
        });
    }

    private static void refuse(Channel ch, HttpResponseStatus status) {
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(status.toString(), StandardCharsets.UTF_8));
        res.headers().set(HttpHeaderNames.CONTENT_LENGTH, res.content().readableBytes());
        ch.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
    }

    /** Makes ch the user's socket; an older socket of the user gets "break". */
    private void bind(final Channel ch, final String user) {
        final Channel old;
        synchronized (store) {
            ch.attr(USER).set(user);
            old = conns.put(user, ch);
        }
        System.out.println("[im] " + user + " connected");
        if (old != null && old != ch) {
            old.writeAndFlush(new TextWebSocketFrame("break"));
            old.eventLoop().schedule(new Runnable() {
                @Override
                public void run() {
                    old.close();
                }
            }, 3, TimeUnit.SECONDS);
        }
        ch.eventLoop().schedule(new Runnable() {
            @Override
            public void run() {
                pushPending(ch, user);
            }
        }, PUSH_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** Sends the messages and notices that waited for this user, once. */
    private void pushPending(Channel ch, String user) {
        synchronized (store) {
            if (conns.get(user) != ch) {
                return;
            }
            for (Store.Msg m : store.messages) {
                if (m.pending.remove(user) && !m.recalled) {
                    ch.write(new TextWebSocketFrame(frame(m.fields)));
                }
            }
            List<String> q = queued.remove(user);
            if (q != null) {
                for (String s : q) {
                    ch.write(new TextWebSocketFrame(s));
                }
            }
            ch.flush();
        }
    }

    // ---------------------------------------------------------------- commands

    private void onText(Channel ch, String text) {
        String user = ch.attr(USER).get();
        if (user == null || "t".equals(text) || text.startsWith("pong") || text.startsWith("ping")) {
            return;
        }
        Map<String, String> in;
        try {
            in = parse(text);
        } catch (Exception e) {
            return; // not JSON
        }
        String cmd = nz(in.get("command"));
        if (cmd.isEmpty()) {
            return;
        }
        synchronized (store) {
            if (conns.get(user) != ch) {
                return; // an older login that got "break"
            }
            in.put("form", user);
            if (nz(in.get("messagekey")).isEmpty()) {
                in.put("messagekey", UUID.randomUUID().toString()); // e.g. the hand-built exitgroup
            }
            boolean group = cmd.startsWith("group_");
            String base = group ? cmd.substring("group_".length()) : cmd;
            if (CHAT_LIKE.contains(base)) {
                message(ch, user, group, in);
            } else if ("chat_recall".equals(cmd) || "group_recall".equals(cmd)) {
                recall(ch, user, group, in);
            } else if ("getbuddyV3".equals(cmd)) {
                buddies(ch, user, in);
            } else if ("getgrouplist".equals(cmd)) {
                groupList(ch, user, in);
            } else if ("getgroupinfoV2".equals(cmd)) {
                groupInfo(ch, in);
            } else if ("getgroupuserlistpaging".equals(cmd)) {
                memberPage(ch, user, in);
            } else if ("getgroupuserlist".equals(cmd)) {
                memberList(ch, in);
            } else if ("getallbytime".equals(cmd)) {
                allByTime(ch, user, in);
            } else if ("addbuddy".equals(cmd)) {
                addBuddy(ch, user, in);
            } else if ("batchInvite".equals(cmd)) {
                invite(ch, user, in);
            } else if ("batchkick".equals(cmd)) {
                kick(ch, user, in);
            } else if ("exitgroup".equals(cmd)) {
                exitGroup(ch, user, in);
            } else {
                relay(user, in);
            }
        }
    }

    /** chat/img/file/voice and their group_ forms: stamp, keep, relay, or wait for offline users. */
    private void message(Channel ch, String user, boolean group, Map<String, String> in) {
        in.put("nickname", name(user));
        in.put("icon", icon(user));
        if (nz(in.get("agentname")).isEmpty()) {
            in.put("agentname", name(user));
        }
        if (group) {
            String gid = nz(in.get("houseid"));
            Store.Group g = store.groups.get(gid);
            if (g == null) {
                send(ch, groupErr(gid, "2", in.get("messagekey")));
                return;
            }
            if (!g.members.containsKey(user)) {
                send(ch, groupErr(gid, "0", in.get("messagekey")));
                return;
            }
            in.remove("sendto"); // a forward may carry any sendto: groups go by houseid only
            in.put("housetitle", g.name);
            Store.Msg m = store.newMessage(in);
            String f = frame(m.fields);
            for (String member : g.members.keySet()) {
                if (!member.equals(user)) {
                    Channel c = conns.get(member);
                    if (c != null) {
                        c.writeAndFlush(new TextWebSocketFrame(f));
                    } else {
                        m.pending.add(member);
                    }
                }
            }
        } else {
            String to = nz(in.get("sendto"));
            if (to.isEmpty()) {
                return;
            }
            in.remove("houseid");
            Store.Msg m = store.newMessage(in);
            if (to.equals(user)) {
                return;
            }
            Channel c = conns.get(to);
            if (c != null) {
                c.writeAndFlush(new TextWebSocketFrame(frame(m.fields)));
            } else if (store.userByIm(to) != null) {
                m.pending.add(to);
            }
        }
    }

    /** chat_recall/group_recall: message = the original messagekey; the sender may recall for two minutes. */
    private void recall(Channel ch, String user, boolean group, Map<String, String> in) {
        String key = nz(in.get("message"));
        Store.Msg m = store.messageByKey(key);
        boolean ok = m != null && user.equals(m.get("form")) && group == !m.get("houseid").isEmpty()
                && System.currentTimeMillis() - m.ts <= RECALL_MS;
        String cmd = group ? "group_recall" : "chat_recall";
        Map<String, String> f = reply(cmd + "_ret", in);
        f.put("form", user);
        String gid = ok ? m.get("houseid") : nz(in.get("houseid"));
        if (group) {
            f.put("houseid", gid);
            Store.Group g = store.groups.get(gid);
            if (g != null) {
                f.put("housetitle", g.name);
            }
        } else {
            f.put("sendto", ok ? m.get("sendto") : nz(in.get("sendto")));
        }
        f.put("message", (ok ? "1," : "0,") + key);
        f.put("agentname", name(user));
        f.put("nickname", name(user));
        store.stamp(f);
        send(ch, frame(f));
        if (!ok) {
            return;
        }
        m.recalled = true;
        Set<String> neverGot = new HashSet<String>(m.pending);
        m.pending.clear();
        List<String> others = new ArrayList<String>();
        if (group) {
            Store.Group g = store.groups.get(gid);
            if (g != null) {
                others.addAll(g.members.keySet());
            }
        } else {
            others.add(m.get("sendto"));
        }
        f.put("command", cmd);
        f.put("messageid", store.newMessageId());
        String out = frame(f);
        for (String o : others) {
            if (!o.equals(user) && !neverGot.contains(o)) {
                deliver(o, out);
            }
        }
    }

    /** getbuddyV3_ret: TAB-joined "imusername,contact_group_id,remark,online". */
    private void buddies(Channel ch, String user, Map<String, String> in) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : store.buddyMap(user).entrySet()) {
            if (sb.length() > 0) {
                sb.append('\t');
            }
            sb.append(e.getKey()).append(',').append(clean(e.getValue())).append(',')
                    .append(clean(name(e.getKey()))).append(',').append(conns.containsKey(e.getKey()) ? "1" : "0");
        }
        Map<String, String> f = reply("getbuddyV3_ret", in);
        f.put("message", sb.toString());
        send(ch, frame(f));
    }

    /** getgrouplist_ret: message = group ids, msgContent = as many notify states. */
    private void groupList(Channel ch, String user, Map<String, String> in) {
        StringBuilder ids = new StringBuilder(), states = new StringBuilder();
        for (Store.Group g : store.groups.values()) {
            if (g.members.containsKey(user)) {
                if (ids.length() > 0) {
                    ids.append(',');
                    states.append(',');
                }
                ids.append(g.id);
                states.append('1');
            }
        }
        Map<String, String> f = reply("getgrouplist_ret", in);
        f.put("message", ids.toString());
        f.put("msgContent", states.toString());
        send(ch, frame(f));
    }

    /** getgroupinfoV2_ret: message = "gid,name,ownerIm,logourl,count", msgContent = description. */
    private void groupInfo(Channel ch, Map<String, String> in) {
        String gid = nz(in.get("message")).trim();
        Store.Group g = store.groups.get(gid);
        if (g == null) {
            send(ch, groupErr(gid, "2", in.get("messagekey")));
            return;
        }
        Map<String, String> f = reply("getgroupinfoV2_ret", in);
        f.put("message", clean(g.id) + "," + clean(g.name) + "," + clean(g.owner) + "," + clean(g.logo) + "," + g.members.size());
        f.put("msgContent", nz(g.desc));
        send(ch, frame(f));
    }

    /** getgroupuserlistpaging_ret: msgContent = gid, message = "size,page"; the requester's row first. */
    private void memberPage(Channel ch, String user, Map<String, String> in) {
        Store.Group g = store.groups.get(nz(in.get("msgContent")).trim());
        List<String> order = new ArrayList<String>();
        if (g != null) {
            if (g.members.containsKey(user)) {
                order.add(user);
            }
            for (String m : g.members.keySet()) {
                if (!m.equals(user)) {
                    order.add(m);
                }
            }
        }
        String[] sp = nz(in.get("message")).split(",");
        int size = sp.length > 0 ? Directory.toInt(sp[0], 20) : 20;
        int page = sp.length > 1 ? Directory.toInt(sp[1], 1) : 1;
        if (size < 1) {
            size = 20;
        }
        if (page < 1) {
            page = 1;
        }
        int from = Math.min(order.size(), (page - 1) * size);
        int to = Math.min(order.size(), from + size);
        Map<String, String> f = reply("getgroupuserlistpaging_ret", in);
        f.put("total", String.valueOf(order.size()));
        f.put("message", rows(g, order.subList(from, to)));
        send(ch, frame(f));
    }

    /** getgroupuserlist_ret: all members as TAB rows. */
    private void memberList(Channel ch, Map<String, String> in) {
        Store.Group g = store.groups.get(nz(in.get("msgContent")).trim());
        Map<String, String> f = reply("getgroupuserlist_ret", in);
        f.put("message", g == null ? "" : rows(g, new ArrayList<String>(g.members.keySet())));
        send(ch, frame(f));
    }

    /** TAB-joined "imusername,userid,truename,logourl,owner|manager|member". */
    private String rows(Store.Group g, List<String> ims) {
        StringBuilder sb = new StringBuilder();
        for (String im : ims) {
            if (sb.length() > 0) {
                sb.append('\t');
            }
            Store.User u = store.userByIm(im);
            sb.append(im).append(',').append(u != null ? u.id : bare(im)).append(',').append(clean(name(im)))
                    .append(',').append(clean(icon(im))).append(',').append(g.members.get(im));
        }
        return sb.toString();
    }

    /** getallbytime_ret: this user's waiting messages newer than synctime, as plain objects; then none wait. */
    private void allByTime(Channel ch, String user, Map<String, String> in) {
        long since = 0;
        try {
            since = Long.parseLong(nz(in.get("synctime")).trim());
        } catch (NumberFormatException e) {
            // no synctime: everything that waits
        }
        Gson gson = new Gson();
        JsonArray one = new JsonArray(), groups = new JsonArray();
        for (Store.Msg m : store.messages) {
            if (m.pending.remove(user) && !m.recalled && m.ts > since) {
                (m.get("houseid").isEmpty() ? one : groups).add(gson.toJsonTree(m.fields));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("command", "getallbytime_ret");
        o.addProperty("messagekey", in.get("messagekey"));
        o.add("chatmsg_history", one);
        o.add("groupchatmsg_history", groups);
        send(ch, o.toString());
    }

    /** addbuddy: sendto = msgContent = peer, message = contact group; both become buddies. */
    private void addBuddy(Channel ch, String user, Map<String, String> in) {
        String peer = nz(in.get("sendto"));
        if (peer.isEmpty()) {
            peer = nz(in.get("msgContent")).split(",")[0];
        }
        String cg = clean(nz(in.get("message")));
        if (cg.isEmpty()) {
            cg = "我的好友";
        }
        String status;
        if (store.userByIm(peer) == null || peer.equals(user)) {
            status = "0";
        } else if (!store.buddyMap(user).containsKey(peer) && store.buddyMap(user).size() >= MAX_BUDDIES) {
            status = "2";
        } else {
            store.addBuddies(user, peer, cg);
            status = "1";
        }
        Map<String, String> f = reply("addbuddy_ret", in);
        f.put("form", user);
        f.put("sendto", user);
        f.put("message", cg + "," + status);
        f.put("msgContent", peer + "," + clean(name(peer)));
        f.put("agentname", name(user));
        f.put("nickname", name(user));
        store.stamp(f);
        send(ch, frame(f));
        if ("1".equals(status)) {
            Map<String, String> n = new LinkedHashMap<String, String>();
            n.put("command", "addbuddy");
            n.put("messagekey", UUID.randomUUID().toString());
            n.put("form", user);
            n.put("sendto", peer);
            n.put("msgContent", peer);
            n.put("agentname", name(user));
            n.put("nickname", name(user));
            n.put("icon", icon(user));
            store.stamp(n);
            deliver(peer, frame(n));
        }
    }

    /** batchInvite: message = gid, msgContent = "im1,im2". */
    private void invite(Channel ch, String user, Map<String, String> in) {
        String gid = nz(in.get("message")).trim();
        String mk = in.get("messagekey");
        Store.Group g = store.groups.get(gid);
        if (g == null) {
            send(ch, groupErr(gid, "2", mk));
            return;
        }
        if (!g.members.containsKey(user)) {
            send(ch, groupErr(gid, "0", mk));
            return;
        }
        Set<String> names = list(in.get("msgContent"));
        if (names.isEmpty()) {
            send(ch, groupErr(gid, "请选择要邀请的成员", mk));
            return;
        }
        if (names.size() > MAX_INVITE) {
            send(ch, groupErr(gid, "1", mk));
            return;
        }
        List<String> added = new ArrayList<String>();
        for (String n : names) {
            if (store.userByIm(n) != null && !g.members.containsKey(n)) {
                added.add(n);
            }
        }
        if (g.members.size() + added.size() > g.max) {
            send(ch, groupErr(gid, "3", mk));
            return;
        }
        StringBuilder entries = new StringBuilder();
        for (String n : names) {
            if (added.contains(n)) {
                g.members.put(n, "member");
            }
            if (entries.length() > 0) {
                entries.append(';');
            }
            entries.append(n).append(',').append(clean(name(n))).append(',').append(added.contains(n) ? "1" : "0");
        }
        Map<String, String> f = new LinkedHashMap<String, String>();
        f.put("command", "batchInvite_ret");
        f.put("messagekey", mk);
        f.put("form", user);
        f.put("message", gid);
        f.put("msgContent", entries.toString());
        f.put("houseid", gid);
        f.put("housetitle", g.name);
        f.put("agentname", name(user));
        f.put("nickname", name(user));
        store.stamp(f);
        send(ch, frame(f));
        if (!added.isEmpty()) {
            f.put("messageid", store.newMessageId());
            String out = frame(f);
            for (String m : g.members.keySet()) {
                if (!m.equals(user)) {
                    deliver(m, out);
                }
            }
        }
    }

    /** batchkick: message = gid, msgContent = "im1,im2"; owner or manager only. */
    private void kick(Channel ch, String user, Map<String, String> in) {
        String gid = nz(in.get("message")).trim();
        Store.Group g = store.groups.get(gid);
        if (g == null) {
            send(ch, groupErr(gid, "2", in.get("messagekey")));
            return;
        }
        String role = g.members.get(user);
        boolean owner = "owner".equals(role), manager = "manager".equals(role);
        List<String> removed = new ArrayList<String>();
        if (owner || manager) {
            for (String n : list(in.get("msgContent"))) {
                String r = g.members.get(n);
                if (r == null || n.equals(user) || "owner".equals(r) || (manager && "manager".equals(r))) {
                    continue;
                }
                g.members.remove(n);
                removed.add(n);
            }
        }
        Map<String, String> f = reply("batchkick_ret", in);
        f.put("message", gid);
        f.put("msgContent", String.join(",", removed));
        f.put("houseid", gid);
        send(ch, frame(f));
        for (String n : removed) {
            deliver(n, groupErr(gid, "0", UUID.randomUUID().toString()));
        }
    }

    /** exitgroup (hand-built, no messagekey): a member leaves; the owner dissolves the group. */
    private void exitGroup(Channel ch, String user, Map<String, String> in) {
        String gid = nz(in.get("message")).trim();
        Store.Group g = store.groups.get(gid);
        boolean dissolve = g != null && user.equals(g.owner);
        Map<String, String> f = reply("exitgroup_ret", in);
        f.put("form", user);
        f.put("message", gid + (dissolve ? ",2" : ",1"));
        f.put("houseid", gid);
        f.put("agentname", name(user));
        f.put("nickname", name(user));
        store.stamp(f);
        if (!dissolve) {
            if (g != null) {
                g.members.remove(user);
            }
            send(ch, frame(f));
            return;
        }
        store.groups.remove(gid);
        send(ch, frame(f));
        Map<String, String> d = new LinkedHashMap<String, String>();
        d.put("command", "deletegroup_ret");
        d.put("messagekey", UUID.randomUUID().toString());
        d.put("form", user);
        d.put("message", gid);
        d.put("houseid", gid);
        d.put("agentname", name(user));
        d.put("nickname", name(user));
        store.stamp(d);
        String out = frame(d);
        for (String m : g.members.keySet()) {
            if (!m.equals(user)) {
                deliver(m, out);
            }
        }
    }

    /**
     * Anything else (kick, modifygroup, daibantixing, movetoteam, …): to sendto or the houseid group, not kept;
     * a pushed batchInviteCreate, modifygroup or kick also creates, renames or shrinks the group,
     * and a pushed deletebuddy ends the buddy pair of the sender and sendto.
     */
    private void relay(String user, Map<String, String> in) {
        in.put("nickname", name(user));
        in.put("icon", icon(user));
        if (nz(in.get("agentname")).isEmpty()) {
            in.put("agentname", name(user));
        }
        store.stamp(in);
        // Group changes pushed this way also change the state that the clients refetch.
        String cmd = nz(in.get("command")).replace("_ret", "");
        String[] info = nz(in.get("message")).split(",", -1);
        if ("batchInviteCreate".equals(cmd)) {
            createGroup(user, info, in);
        } else if ("modifygroup".equals(cmd) && info.length > 1 && store.groups.containsKey(info[0])) {
            store.groups.get(info[0]).name = clean(in.get("message").substring(info[0].length() + 1));
        } else if ("deletebuddy".equals(cmd)) {
            store.buddyMap(user).remove(nz(in.get("sendto")));
            store.buddyMap(nz(in.get("sendto"))).remove(user);
        }
        String gid = nz(in.get("houseid"));
        if (!gid.isEmpty()) {
            Store.Group g = store.groups.get(gid);
            if (g == null) {
                return;
            }
            if (nz(in.get("housetitle")).isEmpty()) {
                in.put("housetitle", g.name);
            }
            String out = frame(in);
            for (String m : g.members.keySet()) {
                if (!m.equals(user)) {
                    deliver(m, out);
                }
            }
        } else {
            String to = nz(in.get("sendto"));
            if (!to.isEmpty() && !to.equals(user)) {
                deliver(to, frame(in));
            }
        }
        // kick: message = "gid,kickedIm[,name]"; removed after the delivery, so the kicked member gets it too
        if ("kick".equals(cmd) && info.length > 1 && store.groups.containsKey(info[0])
                && !"owner".equals(store.groups.get(info[0]).members.get(info[1]))) {
            store.groups.get(info[0]).members.remove(info[1]);
        }
    }

    /** batchInviteCreate(_ret): message = "name,1,gid,…,icon", msgContent = "im,truename,1;…"; the sender owns the new group. */
    private void createGroup(String user, String[] info, Map<String, String> in) {
        if (info.length < 3 || !"1".equals(info[1]) || info[2].isEmpty() || store.groups.containsKey(info[2])) {
            return;
        }
        Store.Group g = new Store.Group();
        g.id = info[2];
        g.name = info[0];
        g.owner = user;
        g.logo = info.length > 4 ? info[4] : "";
        g.max = NEW_GROUP_MAX;
        g.members.put(user, "owner");
        for (String entry : nz(in.get("msgContent")).split(";")) {
            String[] p = entry.split(",");
            if (p.length > 2 && "1".equals(p[2]) && store.userByIm(p[0]) != null && !g.members.containsKey(p[0])) {
                g.members.put(p[0], "member");
            }
        }
        store.groups.put(g.id, g);
    }

    // ---------------------------------------------------------------- helpers (callers hold store)

    /** A reply that echoes the request's command key. */
    private static Map<String, String> reply(String command, Map<String, String> in) {
        Map<String, String> f = new LinkedHashMap<String, String>();
        f.put("command", command);
        f.put("messagekey", in.get("messagekey"));
        return f;
    }

    private String groupErr(String gid, String code, String mk) {
        Map<String, String> f = new LinkedHashMap<String, String>();
        f.put("command", "group_err");
        f.put("messagekey", mk);
        f.put("message", code);
        f.put("houseid", gid);
        store.stamp(f);
        return frame(f);
    }

    private static void send(Channel ch, String frame) {
        ch.writeAndFlush(new TextWebSocketFrame(frame));
    }

    /** To the user's socket, or kept until the user connects. */
    private void deliver(String im, String frame) {
        Channel c = conns.get(im);
        if (c != null) {
            send(c, frame);
        } else if (store.userByIm(im) != null) {
            List<String> q = queued.get(im);
            if (q == null) {
                q = new ArrayList<String>();
                queued.put(im, q);
            }
            q.add(frame);
        }
    }

    private String name(String im) {
        Store.User u = store.userByIm(im);
        return u != null ? u.name : bare(im);
    }

    private String icon(String im) {
        Store.User u = store.userByIm(im);
        return u != null && store.base != null ? store.logoUrl(u) : "";
    }

    /** {"key":"<URL-encoded value>",…} as Chat.getString() writes it. */
    static String frame(Map<String, String> f) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append('"').append(e.getKey()).append("\":\"").append(encode(e.getValue())).append('"');
        }
        return sb.append('}').toString();
    }

    /** The frame's values, URL-decoded where they decode (hand-built frames are plain). */
    static Map<String, String> parse(String text) {
        JSONObject o = new JSONObject(text);
        Map<String, String> in = new LinkedHashMap<String, String>();
        for (String k : o.keySet()) {
            Object v = o.opt(k);
            if (v != null && v != JSONObject.NULL) {
                in.put(k, decode(String.valueOf(v)));
            }
        }
        return in;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Set<String> list(String csv) {
        Set<String> out = new LinkedHashSet<String>();
        for (String s : nz(csv).split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** Without the characters that separate fields and rows in the replies. */
    private static String clean(String s) {
        return nz(s).replaceAll("[,;\\t\\r\\n]", "");
    }

    private static String bare(String im) {
        return im.contains(":") ? im.substring(im.indexOf(':') + 1) : im;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
