/*
 * Acts as a second user of the test server. The constructor posts the user's im id to
 * /HttpConnection and reads wsurl and publickey from the JSON reply. It then opens a Netty
 * WebSocket client that passes the publickey as Sec-WebSocket-Protocol, and blocks until the
 * handshake completes. The Netty thread queues incoming text frames in frames, and await drains
 * that queue from the test thread looking for a command, discarding the frames it skips. send
 * builds a flat JSON object of URL-encoded values, and close shuts the channel and its event loop.
 */
package app;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other side of a conversation in the tests: a second user connected to the replacement
 * server's WebSocket as a client would be (dispatch call, then the socket with its publickey).
 */
public class Peer {

    /**
     * The user's id with the oa: prefix; it is sent as form on every frame and as the username in
     * the login and handshake.
     */
    public final String im;
    /**
     * Unbounded queue filled by the Netty I/O thread and drained by await on the test thread.
     */
    private final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<String>();
    /**
     * One event-loop thread serves this peer's single channel.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private Channel channel;

    /** Connects as the seed user with this id (e.g. "1002"). */
    public Peer(String id) throws Exception {
        im = "oa:" + id;
        URL url = new URL(System.getProperty("app.server") + "/HttpConnection");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        OutputStream out = c.getOutputStream();
        out.write(new JSONObject().put("username", im).toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        InputStream in = c.getInputStream();
        // The \A delimiter makes the scanner read the whole body as a single token.
        JSONObject login = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        DefaultHttpHeaders headers = new DefaultHttpHeaders();
        headers.add("username", URLEncoder.encode(im, "UTF-8"));
        headers.add("Sec-WebSocket-Protocol", login.getString("publickey"));
        final WebSocketClientHandshaker shaker = WebSocketClientHandshakerFactory.newHandshaker(
                new URI(login.getString("wsurl")), WebSocketVersion.V13, null, false, headers, 1 << 22);
        // Carries the handshake's completion from the Netty thread to the constructor.
        final LinkedBlockingQueue<Object> ready = new LinkedBlockingQueue<Object>();
        channel = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(1 << 22), new SimpleChannelInboundHandler<Object>() {
                    @Override
                    public void channelActive(ChannelHandlerContext ctx) {
                        shaker.handshake(ctx.channel());
                    }

                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
                        // The first inbound message is the handshake's HTTP response. After it
                        // only text frames are kept, and any other frame type is dropped.
                        if (!shaker.isHandshakeComplete()) {
                            shaker.finishHandshake(ctx.channel(), (FullHttpResponse) msg);
                            ready.add(Boolean.TRUE);
                        } else if (msg instanceof TextWebSocketFrame) {
                            frames.add(((TextWebSocketFrame) msg).text());
                        }
                    }
                });
            }
        }).connect(new URI(login.getString("wsurl")).getHost(), new URI(login.getString("wsurl")).getPort()).sync().channel();
        // The handshake must finish within 10 seconds, or the constructor fails.
        if (ready.poll(10, TimeUnit.SECONDS) == null) {
            throw new AssertionError("the peer's socket did not open");
        }
    }

    /** Sends a frame as Chat.getString() writes one: form, a new messagekey, values URL-encoded. */
    public String send(String... keyValues) throws Exception {
        // The defaults come first, so a key given in keyValues overrides them, messagekey
        // included, and the returned key is then that one. An odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        Map<String, String> map = new HashMap<String, String>();
        map.put("form", im);
        map.put("messagekey", UUID.randomUUID().toString());
        map.put("clienttype", "pc");
        map.put("type", "oa");
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Every value is URL-encoded, so oa:1001 goes out as oa%3A1001 and Chinese text as
            // percent-escaped UTF-8.
            o.put(e.getKey(), URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        channel.writeAndFlush(new TextWebSocketFrame(o.toString())).sync();
        return map.get("messagekey");
    }

    /** The next JSON frame with this command, its values decoded; skips others. */
    public Map<String, String> await(String command) throws Exception {
        // A 20-second overall deadline, checked between 200 ms polls so that an empty queue does
        // not block past it.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String text = frames.poll(200, TimeUnit.MILLISECONDS);
            // Frames that do not start with { are not treated as JSON and are skipped.
            if (text == null || !text.startsWith("{")) {
                continue;
            }
            JSONObject o = new JSONObject(text);
            if (command.equals(o.optString("command"))) {
                Map<String, String> map = new HashMap<String, String>();
                Iterator<String> keys = o.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // String.valueOf turns non-string values such as numbers into text before
                    // decoding; URLDecoder also turns + into a space.
                    map.put(k, URLDecoder.decode(String.valueOf(o.get(k)), "UTF-8"));
                }
                return map;
            }
        }
        throw new AssertionError(im + " got no " + command);
    }

    /** The next frame of this command whose message is this text (earlier ones are passed over). */
    public Map<String, String> await(String command, String message) throws Exception {
        // Has no deadline of its own: each inner await either returns a frame or throws its
        // AssertionError after 20 seconds without a match.
        while (true) {
            Map<String, String> m = await(command);
            if (message.equals(m.get("message"))) {
                return m;
            }
        }
    }

    public void close() {
        channel.close();
        group.shutdownGracefully();
    }
}
