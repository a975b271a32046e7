package app.telvivel.netty;

import app.utils.LogManagerControl;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.ByteArrayOutputStream;

/**
 * Last handler of NettyClient's pipeline: it performs the WebSocket handshake and hands each
 * complete text message to the client. The handshake future always completes: with success after
 * the 101 answer, with failure on a handshake error, an exception or a channel closed before the
 * answer, because NettyClient.start waits on it without a timeout.
 */
public class WebSocketClientNettyHandler extends SimpleChannelInboundHandler<Object> {

    private final NettyClient client;
    private final WebSocketClientHandshaker handshaker;
    private ChannelPromise handshakeFuture;
    /* Bytes of a text message that arrives in several frames, until its final fragment. */
    private ByteArrayOutputStream fragments;

    public WebSocketClientNettyHandler(NettyClient client, WebSocketClientHandshaker handshaker) {
        this.client = client;
        this.handshaker = handshaker;
    }

    public ChannelFuture handshakeFuture() {
        return handshakeFuture;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        handshakeFuture = ctx.newPromise();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        LogManagerControl.ShowLog("WebSocket", "连接已关闭");
        handshakeFuture.tryFailure(new WebSocketHandshakeException("连接在握手完成前关闭"));
        client.onDisconnect();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel ch = ctx.channel();
        if (!handshaker.isHandshakeComplete()) {
            try {
                handshaker.finishHandshake(ch, (FullHttpResponse) msg);
                handshakeFuture.trySuccess();
            } catch (WebSocketHandshakeException e) {
                handshakeFuture.tryFailure(e);
                throw e;
            }
            // The waiting start() is released before the client queues its connect work.
            client.onConnect();
            return;
        }

        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse) msg;
            throw new IllegalStateException("Unexpected FullHttpResponse (status=" + response.status() + ")");
        }

        WebSocketFrame frame = (WebSocketFrame) msg;
        if (frame instanceof TextWebSocketFrame) {
            if (frame.isFinalFragment()) {
                client.onMessage(((TextWebSocketFrame) frame).text());
            } else {
                fragments = new ByteArrayOutputStream();
                appendFragment(frame);
            }
        } else if (frame instanceof ContinuationWebSocketFrame) {
            if (fragments != null) {
                appendFragment(frame);
                if (frame.isFinalFragment()) {
                    String text = fragments.toString("UTF-8");
                    fragments = null;
                    client.onMessage(text);
                }
            }
        } else if (frame instanceof PingWebSocketFrame) {
            ch.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
        } else if (frame instanceof CloseWebSocketFrame) {
            ch.close();
        }
    }

    /**
     * The bytes are joined before decoding, because a fragment may end inside a UTF-8 character.
     */
    private void appendFragment(WebSocketFrame frame) {
        byte[] bytes = new byte[frame.content().readableBytes()];
        frame.content().getBytes(frame.content().readerIndex(), bytes);
        fragments.write(bytes, 0, bytes.length);
    }

    /**
     * After 20 s without anything read, a keep-alive "t" is sent, as NettyClient does every 60 s.
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
            if (handshaker.isHandshakeComplete()) {
                ctx.writeAndFlush(new TextWebSocketFrame("t"));
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    /**
     * The channel is closed and channelInactive reports the disconnect.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        handshakeFuture.tryFailure(cause);
        ctx.close();
    }
}
