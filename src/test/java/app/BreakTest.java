package app;

import app.telvivel.netty.ChatService;
import app.ui.frame.BreakUI;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A second sign-in of the same user elsewhere puts the first client offline for good. */
public class BreakTest {

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
        Gui.signIn("alice", "alice123");
        Gui.waitFor("alice's socket", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Gui.server.im.isOnline("oa:1001");
            }
        });
    }

    @Test
    public void secondLoginOfTheSameUserBringsBreakUIAndTheClientStaysOff() throws Exception {
        Peer elsewhere = new Peer("1001");
        Peer bob = new Peer("1002");
        try {
            Gui.window(BreakUI.class);
            Gui.waitShows("您的账号在另一地点登陆,您被迫下线");
            assertNull(Gui.field(ChatService.getInstance(), "nettyClient"));
            // past the client's 3 s reconnect delay the newer login still gets alice's messages
            Thread.sleep(4000);
            bob.send("command", "chat", "sendto", "oa:1001", "message", "还在吗");
            assertEquals("还在吗", elsewhere.await("chat").get("message"));
            assertEquals(1, Gui.windows(BreakUI.class).size());
        } finally {
            elsewhere.close();
            bob.close();
        }
    }
}
