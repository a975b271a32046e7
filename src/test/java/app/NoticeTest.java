package app;

import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.command.basechatitem.ChatItemMiddleViewNotice;
import app.telvivel.sqlite.dao.BaseDao;
import app.ui.frame.MainJFrame_new;
import app.ui.jPanelNew.Main_rightMessageJPanel;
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

    private static final String NOTICES = "oa:1001_daibantixing_tixing";

    private static MainJFrame_new main;
    private static Peer dave, bob;

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
        dave = new Peer("1004");
        bob = new Peer("1002");
        main = Gui.signIn("alice", "alice123");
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
        final JList<ChatList> list = chatList();
        Gui.waitFor("both notices stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BaseDao.getChatDao().getChatList(NOTICES, 1).size() == 2 && rowOf(list, "oa:1001_oa:1004chat_") >= 0;
            }
        });
        final int row = rowOf(list, NOTICES);
        ChatList notices = list.getModel().getElementAt(row);
        assertEquals("系统通知 待办提醒", notices.showname + " " + notices.msgContent);
        List<Chat> other = BaseDao.getChatDao().getChatList("oa:1001_oa:1004chat_", 1);
        assertEquals("chat 不支持该消息类型，请登陆APP查看", other.get(0).command + " " + other.get(0).message);

        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                list.setSelectedIndex(row);
            }
        });
        List<String> cards = Gui.waitFor("the two cards", new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                JTextPane transcript = (JTextPane) Gui.field(chatPanel(), "jTextPane");
                List<String> l = new ArrayList<String>();
                for (ChatItemMiddleViewNotice v : Gui.all(transcript, ChatItemMiddleViewNotice.class)) {
                    List<String> texts = new ArrayList<String>();
                    for (JLabel label : Gui.all(v, JLabel.class)) {
                        if (label.getText() != null && !label.getText().isEmpty()) {
                            texts.add(label.getText());
                        }
                    }
                    l.add(texts.toString());
                }
                return l.size() == 2 ? l : null;
            }
        });
        for (String card : cards) {
            assertTrue(cards.toString(), card.contains("待办提醒"));
        }
        assertTrue(cards.toString(), cards.toString().contains("\t请审批报销单") && cards.toString().contains("\t请提交周报"));
        // read-only: the panel has no input area
        assertNull(Gui.field(chatPanel(), "sendAndEditJPanel"));
        assertFalse(Gui.all(chatPanel(), JTextPane.class).contains(Gui.field(chatPanel(), "edit")));
    }

    @Test
    public void aClickOnTheBlinkingTrayIconStopsItAndBringsTheClosedWindowBack() throws Exception {
        clickTray(); // whatever blinked before
        assertFalse(trayBlinks(1200));
        final Image still = App.getInstance().getTrayIcon().getImage();
        Gui.click(Gui.all((Component) Gui.field(messages(), "messageTitleJPanel"), CloseIcon.class).get(0));
        Gui.waitFor("the main window closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !main.isShowing();
            }
        });
        bob.send("command", "chat", "sendto", "oa:1001", "message", "在吗");
        assertTrue("the tray blinks on a message", trayBlinks(5000));

        clickTray();
        Gui.waitFor("the main window back", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.isShowing() && App.getInstance().getMainWindow() == main;
            }
        });
        assertFalse("the tray is still after the click", trayBlinks(1200));
        assertTrue(App.getInstance().getTrayIcon().getImage() == still);
    }

    @Test
    public void contactsTabAndConversationSelectionReportTheUse() throws Exception {
        forgetUse();
        Gui.click((JLabel) Gui.field(Gui.field(main, "main_leftJPanel"), "address"));
        waitUse();

        forgetUse();
        Gui.click((JLabel) Gui.field(Gui.field(main, "main_leftJPanel"), "message"));
        bob.send("command", "chat", "sendto", "oa:1001", "message", "看一下");
        final JList<ChatList> list = chatList();
        Gui.waitFor("bob's conversation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowOf(list, "oa:1001_oa:1002chat_") >= 0;
            }
        });
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                list.setSelectedIndex(rowOf(list, "oa:1001_oa:1002chat_"));
            }
        });
        waitUse();
    }

    // ------------------------------------------------------------------ helpers

    private static Main_rightMessageJPanel messages() throws Exception {
        return (Main_rightMessageJPanel) Gui.field(main, "main_rightMessageJPanel");
    }

    private static Main_rightMessageJPanel.MainChatJPanel chatPanel() throws Exception {
        return (Main_rightMessageJPanel.MainChatJPanel) Gui.field(messages(), "currentMainChatJPanel");
    }

    @SuppressWarnings("unchecked")
    private static JList<ChatList> chatList() throws Exception {
        return (JList<ChatList>) Gui.field(messages(), "chatJList");
    }

    private static int rowOf(JList<ChatList> list, String userKey) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (userKey.equals(list.getModel().getElementAt(i).user_key)) {
                return i;
            }
        }
        return -1;
    }

    /** A click on the tray icon, as the tray sends it to the icon's listeners. */
    private static void clickTray() throws Exception {
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                MouseEvent e = new MouseEvent(main, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1);
                for (MouseListener l : App.getInstance().getTrayIcon().getMouseListeners()) {
                    l.mouseClicked(e);
                }
            }
        });
    }

    /** Whether the tray icon shows more than one image within ms. */
    private static boolean trayBlinks(long ms) throws Exception {
        Set<Image> seen = new HashSet<Image>();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && seen.size() < 2) {
            seen.add(App.getInstance().getTrayIcon().getImage());
            Thread.sleep(50);
        }
        return seen.size() > 1;
    }

    private static void forgetUse() {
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
