/*
 * WebSocket client built on Netty that connects to a ws or wss URL with extra handshake headers
 * and forwards application messages to a Handler. start blocks until the TCP connect and handshake
 * finish, and onConnect then starts a keepalive that sends "t" every 60 seconds. onMessage answers
 * ping, drops pong, and routes messagekey and special commands to BaseObservableN before passing
 * the rest on. onDisconnect and close share the closed flag, so Handler.onDisconnect fires at most
 * once per instance and never after an explicit close.
 */
package app.telvivel.netty;

import app.ZenneVia.BaseObservableN;
import app.utils.LogManagerControl;
import app.utils.StringUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class NettyClient {

	private final String WSURL;
	private final HashMap<String, String> HEADERS;

	private EventLoopGroup group;
	private Bootstrap bootstrap;
	private Channel ch;


	private Handler myHandler;

	/**
	 * Set when close begins; it stops keepalive sends and repeated disconnect callbacks.
	 */
	private volatile AtomicBoolean closed;

	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Keepalive interval in milliseconds (60,000).
	 */
	private int alive_time;

	public NettyClient(String wsurl, HashMap<String, String> headers, Handler handler) {
		bootstrap = new Bootstrap();
		closed = new AtomicBoolean();
		alive_time = 60 * 1000;
		this.WSURL = wsurl;
		this.HEADERS = headers;
		this.myHandler = handler;
	}

	/**
	 * Synchronized so keepalive and caller threads do not interleave writes; ch is assigned by
	 * start.
	 */
	public synchronized void sendMessage(String data) {
		LogManagerControl.ShowLog("socket的长连接发送消息", data);
		TextWebSocketFrame textWebSocketFrame = new TextWebSocketFrame(data);
		ch.writeAndFlush(textWebSocketFrame);
	}

	public void close() {
		closed.set(true);
		try {
			if (ch != null) {
				// Sends a close frame and waits for the channel to close; errors are ignored, and
				// the finally block still shuts down the event loop and the keepalive.
				ch.writeAndFlush(new CloseWebSocketFrame());
				ch.closeFuture().sync();
			}
		} catch (Exception e) {
		} finally {
			if (group != null)//此处加上判断，防止报出NullPointerException
				group.shutdownGracefully();

			stopPool();
		}
	}

	public void start() {
		URI uri = null;
		try {
			uri = new URI(WSURL);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		final String scheme = uri.getScheme() == null ? "ws" : uri.getScheme();
		final String host = uri.getHost() == null ? "127.0.0.1" : uri.getHost();
		final int port;

		if (uri.getPort() == -1) {
			if ("ws".equalsIgnoreCase(scheme)) {
				port = 80;
			} else if ("wss".equalsIgnoreCase(scheme)) {
				port = 443;
			} else {
				port = -1;
			}
		} else {
			port = uri.getPort();
		}

		// Other schemes return before any event loop is created and without calling onDisconnect.
		if (!"ws".equalsIgnoreCase(scheme) && !"wss".equalsIgnoreCase(scheme)) {
			System.err.println("Only WS(S) is supported.");
			return;
		}

		group = new NioEventLoopGroup();
		try {

			HttpHeaders httpHeaders = new DefaultHttpHeaders();

			if (HEADERS != null) {
				for (Map.Entry<String, String> entry : HEADERS.entrySet()) {
					httpHeaders.add(entry.getKey(), entry.getValue());
				}
			}

			// The handshaker uses protocol version 13, no subprotocol argument and no extensions,
			// with a maximum frame size of 100*64*1024 = 6,553,600 bytes.
			final WebSocketClientNettyHandler handler = new WebSocketClientNettyHandler(this,
					WebSocketClientHandshakerFactory.newHandshaker(
							uri, WebSocketVersion.V13, null, false,
							httpHeaders, 100 * 64 * 1024));
			// 管道里的最后一个是自己的逻辑handler
			bootstrap
					.group(group)
					.channel(NioSocketChannel.class)
					.handler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) {

							ChannelPipeline p = ch.pipeline();
							p.addLast("aggregator", new HttpObjectAggregator(16 * 64 * 1024));

							// 心跳, 20秒没有读操作就会触发空闲事件
							p.addLast("idleStateHandler",new IdleStateHandler(20, 0, 0));
							p.addLast(new HttpClientCodec(), new HttpObjectAggregator(8192), handler);
						}
					});

			// Blocks first for the TCP connect and then for the handshake; any failure runs
			// onDisconnect, which closes the client and lets the Handler schedule a retry.
			ch = bootstrap.connect(uri.getHost(), port)
					.sync().channel();
			handler.handshakeFuture().sync();
		} catch (Exception e) {
			e.printStackTrace();
			onDisconnect();
		}
	}

	protected void onConnect() {
		myHandler.onConnect();
		// The keepalive starts only after the Handler has been told about the connection.
		startPool();
	}

	protected void onMessage(String message) {
		LogManagerControl.ShowLog("通过SOCKET收到的消息:", message);
		if (message.startsWith("pong")) {
			return;
		} else if (message.startsWith("ping")) {
			// Every "ping" in the text is replaced, so "ping123" is answered with "pong123".
			String replaceStr = message.replace("ping", "pong");
			sendMessage(replaceStr);
			return;
		} else if (message.startsWith("messagekey")) {
			// Skips "messagekey" plus one separator character, so "messagekey:abc" yields "abc".
			String chatGoodKey = message.substring("messagekey".length() + 1);
			// 此处判断是否为"-"开头的
			if (!chatGoodKey.startsWith("-")) {// 只有不是“-”开头才进行关联分发
				BaseObservableN.dealInstructionHandler(chatGoodKey, null);
			}
			return;
		} else if (!StringUtils.isNullOrEmpty(BaseObservableN.getTeShuCommand(message))) {
			BaseObservableN.dealTeShuInstructionHandler(BaseObservableN.getTeShuCommand(message), message);
			return;
		}
		myHandler.onMessage(message);
	}

	protected synchronized void onDisconnect() {
		if (!closed.get()) {
			close();
			myHandler.onDisconnect();
		}
	}

	private void startPool() {
		// The first "t" is sent after 60 s, and each later one 60 s after the previous send
		// finishes.
		this.scheduledExecutorService = Executors.newScheduledThreadPool(2);
		this.scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if (!closed.get()) {
					sendMessage("t");
				}
			}
		}, alive_time, alive_time,
				TimeUnit.MILLISECONDS);
	}

	private void stopPool() {
		if (scheduledExecutorService != null) {
			// shutdownNow interrupts a pending send, and clearing the field lets a later startPool
			// create a new scheduler.
			scheduledExecutorService.shutdownNow();
			scheduledExecutorService = null;
		}
	}

	/**
	 * Callbacks for connection events; ChatService supplies an implementation that reconnects
	 * after disconnects.
	 */
	public static interface Handler {
		void onConnect();

		void onMessage(String message);

		void onDisconnect();
	}
}
