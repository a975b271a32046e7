/*
 * Checks three client behaviours with alice signed in and dave and bob as raw WebSocket peers.
 * To-do notices collect as read-only cards in one system conversation. The tray icon blinks for a
 * message while the main window is closed and stops on a click. The server records alice's use
 * when she opens the contacts tab or selects a conversation. Tests read and clear the server
 * store's lastUse map under the store's own lock, and they wait by polling the GUI, the database
 * or the store. trayBlinks is the exception: it samples the icon image for a fixed span.
 */
package app;

import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.command.basechatitem.ChatItemMiddleViewNotice;
import app.telvivel.sqlite.dao.BaseDao;
import app.ui.widget.CloseIcon;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.*;
import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Alice signed in, with dave and bob as raw sockets (Peer): to-do notices in the 系统通知
 * conversation, the tray icon that blinks for a message while the main window is closed, and the
 * usage report the contacts tab and a conversation selection send.
 */
public class NoticeTest {

    /**
     * Conversation key that notices with purpose tixing are stored under; its list entry shows
     * 系统通知.
     */
    private static final String NOTICES = "oa:1001_daibantixing_tixing";

    private static Peer dave, bob;

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
        dave = new Peer("1004");
        bob = new Peer("1002");
        Gui.signIn("alice", "alice123");
    }

    @AfterClass
    public static void stop() {
        dave.close();
        bob.close();
    }

    @Test
    public void todoNoticesShareOneReadOnlySystemConversationOfCards() throws Exception {
        dave.send("command", "daibantixing", "purpose", "tixing", "sendto", "oa:1001", "message", "请审批报销单");
        dave.send("command", "daibantixing", "purpose", "tixing", "sendto", "oa:1001", "message", "请提交周报");
        // another purpose is no to-do notice: it shows as an unsupported message from its sender
        dave.send("command", "daibantixing", "purpose", "other", "sendto", "oa:1001", "message", "别的提醒");
        Gui.waitFor("both notices stored", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Waits for exactly two rows under the notice key and for dave's conversation to
                // be listed; conversation gives a negative index while a key is absent.
                return BaseDao.getChatDao().getChatList(NOTICES, 1).size() == 2 && Gui.conversation("oa:1001_oa:1004chat_") >= 0;
            }
        });
        ChatList notices = Gui.chatList().getModel().getElementAt(Gui.conversation(NOTICES));
        assertEquals("系统通知 待办提醒", notices.showname + " " + notices.msgContent);
        List<Chat> other = BaseDao.getChatDao().getChatList("oa:1001_oa:1004chat_", 1);
        assertEquals("chat 不支持该消息类型，请登陆APP查看", other.get(0).command + " " + other.get(0).message);

        Gui.selectConversation(NOTICES);
        List<String> cards = Gui.waitFor("the two cards", new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                List<String> l = new ArrayList<String>();
                for (ChatItemMiddleViewNotice v : Gui.all(Gui.transcript(), ChatItemMiddleViewNotice.class)) {
                    l.add(Gui.labels(v).toString());
                }
                return l.size() == 2 ? l : null;
            }
        });
        for (String card : cards) {
            assertTrue(cards.toString(), card.contains("待办提醒"));
        }
        // Each card's labels put a tab before the notice text, so the joined card strings must
        // contain both texts in that form.
        assertTrue(cards.toString(), cards.toString().contains("\t请审批报销单") && cards.toString().contains("\t请提交周报"));
        // read-only: the panel has no input area
        assertNull(Gui.field(Gui.chatPanel(), "sendAndEditJPanel"));
        assertFalse(Gui.all(Gui.chatPanel(), JTextPane.class).contains(Gui.edit()));
    }

    @Test
    public void aClickOnTheBlinkingTrayIconStopsItAndBringsTheClosedWindowBack() throws Exception {
        // Clears any blinking left from earlier, so the icon must then stay still for 1.2 seconds.
        clickTray(); // whatever blinked before
        assertFalse(trayBlinks(1200));
        // The still image is kept by reference and compared by identity at the end.
        final Image still = App.getInstance().getTrayIcon().getImage();
        Gui.click(Gui.all((Component) Gui.field(Gui.messages(), "messageTitleJPanel"), CloseIcon.class).get(0));
        Gui.waitFor("the main window closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Gui.main.isShowing();
            }
        });
        bob.send("command", "chat", "sendto", "oa:1001", "message", "在吗");
        // Allows up to five seconds for the incoming message to start the blinking.
        assertTrue("the tray blinks on a message", trayBlinks(5000));

        clickTray();
        Gui.waitFor("the main window back", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Gui.main.isShowing() && App.getInstance().getMainWindow() == Gui.main;
            }
        });
        assertFalse("the tray is still after the click", trayBlinks(1200));
        assertTrue(App.getInstance().getTrayIcon().getImage() == still);
    }

    @Test
    public void contactsTabAndConversationSelectionReportTheUse() throws Exception {
        // Removing alice's entry first means waitUse can pass only on a new report.
        forgetUse();
        Gui.tab("address");
        waitUse();

        forgetUse();
        Gui.tab("message");
        bob.send("command", "chat", "sendto", "oa:1001", "message", "看一下");
        Gui.waitPreview("oa:1001_oa:1002chat_", "看一下");
        Gui.selectConversation("oa:1001_oa:1002chat_");
        waitUse();
    }

    // ------------------------------------------------------------------ helpers

    /** A click on the tray icon, as the tray sends it to the icon's listeners. */
    private static void clickTray() throws Exception {
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                // A synthesised single left click whose source is the main window, handed straight
                // to the tray icon's listeners on the EDT, so no real tray is involved.
                MouseEvent e = new MouseEvent(Gui.main, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1);
                for (MouseListener l : App.getInstance().getTrayIcon().getMouseListeners()) {
                    l.mouseClicked(e);
                }
            }
        });
    }

    /** Whether the tray icon shows more than one image within ms. */
    private static boolean trayBlinks(long ms) throws Exception {
        // Samples the image every 50 ms and stops early once two distinct images are seen; over
        // 1200 ms that is about 24 samples. Image does not override equals, so two images count as
        // distinct objects even if they show the same picture.
        Set<Image> seen = new HashSet<Image>();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && seen.size() < 2) {
            seen.add(App.getInstance().getTrayIcon().getImage());
            Thread.sleep(50);
        }
        return seen.size() > 1;
    }

    private static void forgetUse() {
        // Locks the store, as the server's own access to lastUse is expected to.
        synchronized (Gui.server.store) {
            Gui.server.store.lastUse.remove("1001");
        }
    }

    private static void waitUse() throws Exception {
        Gui.waitFor("alice's use recorded by the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (Gui.server.store) {
                    return Gui.server.store.lastUse.containsKey("1001");
                }
            }
        });
    }
}
