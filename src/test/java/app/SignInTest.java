/*
 * Signs in once for the whole class and checks the state that sign-in leaves, the main window, and
 * the IM connection. start() signs in as alice with remember-password on. The static loginUI and
 * main it stores are shared by every test, so each test must leave the client signed in and
 * connected. The third test points the app.server property at a local dispatch endpoint and drops
 * and reopens the IM socket. It then restores the property and waits until alice is online again.
 */
package app;

import app.bean.LoginUserInfo;
import app.ixvoVo.OSCache;
import app.telvivel.netty.ChatService;
import app.ui.frame.LoginUI;
import app.ui.frame.MainJFrame_new;
import app.ui.frame.loginui.UnamePwdLoginJPanel;
import app.ui.jPanelNew.Main_leftJPanel;
import app.ui.jPanelNew.Main_rightContactJPanel;
import app.ui.jPanelNew.Main_rightMessageJPanel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J3, J4, J5, J6, J8: password with 记住密码 and the dynamic code, the hand-off and the IM
 * connection it starts, and the main window (its close icon and the tray are NoticeTest's, its
 * avatar card ContactsTest's).
 */
public class SignInTest {

    private static LoginUI loginUI;
    private static MainJFrame_new main;

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
        loginUI = Gui.startClient();
        main = Gui.signIn(loginUI, "alice", "alice123", true);
    }

    @Test
    public void passwordAndDynamicCodeOpenTheMainWindow() throws Exception {
        assertEquals("张三", App.getInstance().getUserInfo().getData().getName());
        assertFalse("the sign-in window is gone", loginUI.isDisplayable());
        // Compared by identity: App must hold this very window, not just an equal one.
        assertTrue(App.getInstance().getMainWindow() == main);
        assertTrue("the tray icon is in the tray",
                Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(App.getInstance().getTrayIcon()));

        // 记住密码: a fresh cache, as after a restart, reads the saved name and password from oscache/
        LoginUserInfo.AutoLoginConfigBean saved = (LoginUserInfo.AutoLoginConfigBean) new OSCache()
                .getObjectCache(UnamePwdLoginJPanel.autoLoginConfigKey);
        assertTrue(saved.isSavePassword());
        assertEquals("alice", saved.getUsername());
        assertEquals("alice123", saved.getPassword());
    }

    @Test
    public void mainWindowSwitchesTabsAndMovesByItsLeftColumn() throws Exception {
        Main_leftJPanel left = Gui.all(main, Main_leftJPanel.class).get(0);
        Gui.tab("address");
        Gui.waitShowing("the contacts view", Gui.all(main, Main_rightContactJPanel.class).get(0));
        Gui.tab("message");
        Gui.waitShowing("the messages view", Gui.all(main, Main_rightMessageJPanel.class).get(0));

        // dragging the left column moves the window by the pointer's shift
        Point before = main.getLocation();
        // Worked example: press at (10,400), drag to (40,420). The pointer moved by (30,20), so
        // the window must end at its old location plus (30,20). The result does not depend on
        // where the window started.
        mouse(left, MouseEvent.MOUSE_PRESSED, 10, 400);
        mouse(left, MouseEvent.MOUSE_DRAGGED, 40, 420);
        assertEquals(new Point(before.x + 30, before.y + 20), main.getLocation());
    }

    @Test
    public void socketConnectLeavesTheWindowFreeAndAFailedDispatchIsTriedAgain() throws Exception {
        // Starting online and waiting until the server sees alice offline means the later
        // waitOnline(true) can only pass on a new connection.
        waitOnline(true);
        ChatService.getInstance().closeSocket();
        waitOnline(false);
        // a dispatch of our own: first an IM server that takes the connection but never answers, then no JSON
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final String[] replies = {"{\"wsurl\":\"ws://127.0.0.1:" + silent.getLocalPort() + "/ws\",\"publickey\":\"k\"}", "忙"};
        final AtomicInteger asked = new AtomicInteger();
        HttpServer dispatch = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        dispatch.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // asked counts dispatch calls. Call 0 gets replies[0], the wsurl of the silent
                // socket; every later call gets replies[1], the text that is no JSON.
                byte[] b = replies[Math.min(asked.getAndIncrement(), 1)].getBytes("UTF-8");
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            }
        });
        dispatch.start();
        // The old value is restored both before the last wait and in finally, so later tests reach
        // the server from Gui.startServer again.
        String server = System.getProperty("app.server");
        System.setProperty("app.server", "http://127.0.0.1:" + dispatch.getAddress().getPort());
        try {
            ChatService.getInstance().startSocket();
            silent.setSoTimeout(20000);
            Socket held = silent.accept();
            // While the handshake hangs, an empty task is posted to the event thread, and it runs
            // within 3 s only if that thread is free. The result is asserted only after held is
            // closed below, so the client is not left on the silent socket.
            final CountDownLatch edt = new CountDownLatch(1);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    edt.countDown();
                }
            });
            boolean edtFree = edt.await(3, TimeUnit.SECONDS);
            // the client gives this connection up (closeSocket waits until it is gone)
            final Object client = Gui.field(ChatService.getInstance(), "nettyClient");
            // closeSocket returns only once the connection is gone, and that needs held closed
            // here. So closeSocket runs on its own thread while this one polls the flag and then
            // closes held.
            Thread closing = new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatService.getInstance().closeSocket();
                }
            });
            closing.start();
            while (!((AtomicBoolean) Gui.field(client, "closed")).get()) {
                Thread.sleep(20);
            }
            held.close();
            closing.join();
            assertTrue("the event thread is not held by the handshake", edtFree);

            // an answer that is no JSON: 3 s later the client asks again, now the replacement server
            ChatService.getInstance().startSocket();
            Gui.waitFor("the second dispatch call", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return asked.get() >= 2;
                }
            });
            // Restored before the retry, so the next dispatch call goes to the server from
            // Gui.startServer and the connection that follows brings alice online.
            System.setProperty("app.server", server);
            waitOnline(true);
        } finally {
            System.setProperty("app.server", server);
            dispatch.stop(0);
            silent.close();
        }
    }

    /**
     * Polls through Gui.waitFor until the server's IM connections include or lack oa:1001, the
     * name the messages tie to alice's socket.
     */
    private static void waitOnline(final boolean online) throws Exception {
        Gui.waitFor(online ? "alice's socket" : "alice offline", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Gui.server.im.isOnline("oa:1001") == online;
            }
        });
    }

    /** A mouse event of the left button at x, y on the component, as the mouse would send it. */
    private static void mouse(final Component c, final int id, final int x, final int y) throws Exception {
        // Sent on the event thread through dispatchEvent, straight to the component's listeners,
        // with one click and no popup trigger.
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            }
        });
    }
}
