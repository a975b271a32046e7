package app;

import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.Contacts;
import app.telvivel.command.baseHistoryMessageItemView.BaseHistoryMessageItemView;
import app.telvivel.command.basechatitem.BaseChatItemView;
import app.telvivel.command.popmenu.ChatPopupMenuManager;
import app.telvivel.sqlite.dao.BaseDao;
import app.ui.JDialog.ZhuanFaDialog;
import app.ui.ViewConstant;
import app.ui.frame.MainJFrame_new;
import app.ui.interf.BaseMenuItemsPopup;
import app.ui.jPanelNew.Main_rightContactJPanel;
import app.ui.jPanelNew.Main_rightMessageJPanel;
import app.ui.jPanelNew.MessageHistory;
import app.ui.widget.BasePopupMenuItemView;
import app.ui.widget.CircleButton;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.*;
import javax.swing.text.StyleConstants;
import java.awt.*;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Alice signed in through the real windows, talking to bob (and carol) as raw sockets: the bubble
 * menu's 复制, 撤回, 转发 and 删除, and the 聊天记录 pane with its paging.
 */
public class MessageMenuTest {

    private static final String ALICE_BOB = "oa:1001_oa:1002chat_";
    private static final String ALICE_CAROL = "oa:1001_oa:1003chat_";
    private static final String ALICE_GROUP = "oa:1001_G1001chat_";

    private static MainJFrame_new main;
    private static Peer bob, carol;

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
        bob = new Peer("1002");
        carol = new Peer("1003");
        main = Gui.signIn("alice", "alice123");
        openChat("李四");
    }

    @AfterClass
    public static void stop() {
        bob.close();
        carol.close();
    }

    @Test
    public void copyPutsTheTextOnTheClipboardAndRecallIsOfferedOnlyOnOwnMessages() throws Exception {
        send("周五下午开会");
        bob.send("command", "chat", "sendto", "oa:1001", "message", "收到");
        BaseChatItemView mine = bubble("周五下午开会");
        BaseChatItemView theirs = bubble("收到");

        assertEquals("[复制, 撤回, 转发, 删除]", menuOf(mine).toString());
        clickItem("复制");
        assertEquals("周五下午开会", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        assertEquals("[复制, 转发, 删除]", menuOf(theirs).toString());
        clickItem("复制");
        assertEquals("收到", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    public void recallReplacesTheMessageWithTheNoticeOnBothSides() throws Exception {
        // alice recalls hers: bob is told, alice's bubble, row and preview become the notice
        send("发错了");
        String mk = bubble("发错了").mChat.messagekey;
        menuOf(bubble("发错了"));
        clickItem("撤回");
        Map<String, String> got = bob.await("chat_recall");
        assertEquals("oa:1001 1," + mk, got.get("form") + " " + got.get("message"));
        transcriptShows("你撤回了一条消息");
        assertEquals("你撤回了一条消息", dbMessage(ALICE_BOB, mk));
        waitPreview(ALICE_BOB, "你撤回了一条消息");

        // bob recalls his: alice shows it with his name
        String bobMk = bob.send("command", "chat", "sendto", "oa:1001", "message", "刚才那条不算");
        bubble("刚才那条不算");
        bob.send("command", "chat_recall", "sendto", "oa:1001", "message", bobMk);
        transcriptShows("李四 撤回了一条消息");
        assertEquals("李四 撤回了一条消息", dbMessage(ALICE_BOB, bobMk));
    }

    @Test
    public void recallPastTwoMinutesIsRefusedByTheClientAndByTheServerAnswer() throws Exception {
        // the client itself: a message older than two minutes has no 撤回
        send("三分钟前的消息");
        BaseChatItemView old = bubble("三分钟前的消息");
        old.mChat.messagetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3 * 60 * 1000));
        assertEquals("[复制, 转发, 删除]", menuOf(old).toString());
        closeMenu();

        // the menu was opened in time, but the message aged before the click: the server says 0
        send("等太久了");
        final BaseChatItemView late = bubble("等太久了");
        assertTrue(menuOf(late).contains("撤回"));
        synchronized (Gui.server.store) {
            Gui.server.store.messageByKey(late.mChat.messagekey).ts -= 3 * 60 * 1000;
        }
        clickItem("撤回");
        Gui.waitShows("发送超过2分钟，消息不能被撤回");
        closeOptionPane();
        assertEquals("等太久了", dbMessage(ALICE_BOB, late.mChat.messagekey));
        assertEquals("等太久了", late.mChat.message);
    }

    @Test
    public void forwardGoesToARecentConversationOrASearchedContactButNotTheToDoNotices() throws Exception {
        bob.send("command", "daibantixing", "purpose", "tixing", "sendto", "oa:1001", "message", "请审批报销单");
        bob.send("command", "group_chat", "houseid", "G1001", "message", "项目周报");
        waitRow("oa:1001_daibantixing_tixing");
        waitRow(ALICE_GROUP);
        send("转给大家看看");

        // to the recent group conversation
        ZhuanFaDialog dialog = forwardDialog(bubble("转给大家看看"));
        List<String> recent = names(dialog);
        assertFalse(recent.toString(), recent.contains("系统通知"));
        assertTrue(recent.toString(), recent.contains("项目组") && recent.contains("李四"));
        pick(dialog, "项目组");
        Map<String, String> inGroup = carol.await("group_chat");
        while (!"转给大家看看".equals(inGroup.get("message"))) {
            inGroup = carol.await("group_chat");
        }
        assertEquals("oa:1001 G1001", inGroup.get("form") + " " + inGroup.get("houseid"));
        waitStored(ALICE_GROUP, "转给大家看看");

        // to a contact found by the dialog's search
        dialog = forwardDialog(bubble("转给大家看看"));
        final JTextField search = (JTextField) Gui.field(dialog, "searchFeild");
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                search.setText("王五");
            }
        });
        assertEquals("[王五]", names(dialog).toString());
        pick(dialog, "王五");
        Map<String, String> toCarol = carol.await("chat");
        assertEquals("oa:1003 转给大家看看", toCarol.get("sendto") + " " + toCarol.get("message"));
        waitStored(ALICE_CAROL, "转给大家看看");
        waitPreview(ALICE_CAROL, "转给大家看看");
    }

    @Test
    public void deleteRemovesTheBubbleTheRowAndThePreview() throws Exception {
        send("这条要删掉");
        final BaseChatItemView v = bubble("这条要删掉");
        final String mk = v.mChat.messagekey;
        menuOf(v);
        clickItem("删除");
        Gui.waitFor("the bubble gone", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return find("这条要删掉") == null;
            }
        });
        Gui.waitFor("the row gone from the database", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dbMessage(ALICE_BOB, mk) == null && "".equals(dbRow(ALICE_BOB).msgContent);
            }
        });
    }

    @Test
    public void historyPaneWidensTheWindowAndPagesBackAndForth() throws Exception {
        for (int i = 1; i <= 25; i++) {
            bob.send("command", "chat", "sendto", "oa:1001", "message", "记录" + i);
        }
        bubble("记录25");
        final int width = main.getWidth();
        JLabel label = null;
        for (JLabel l : Gui.all(chatPanel(), JLabel.class)) {
            if ("聊天记录".equals(l.getText())) {
                label = l;
            }
        }
        Gui.click(label);
        final MessageHistory history = (MessageHistory) Gui.field(chatPanel(), "messageHistory");
        assertNotNull(history);
        assertEquals(width + ViewConstant.SIZE_MAIN_WINDOW_ADD_WIDTH, main.getWidth());

        // the latest page: 20 messages, oldest at the top
        List<String> page = page(history, "记录25");
        assertEquals(20, page.size());
        assertEquals("记录6", page.get(0));

        // older: ends just before that page
        Gui.click((JLabel) Gui.field(history, "pre"));
        page = page(history, "记录5");
        assertTrue(page.toString(), page.contains("记录1"));
        assertFalse(page.toString(), page.contains("记录6"));

        // newer again: from after the oldest shown, in order
        Gui.click((JLabel) Gui.field(history, "next"));
        page = page(history, null);
        int five = page.indexOf("记录5");
        assertTrue(page.toString(), five >= 0 && "记录6".equals(page.get(five + 1)));

        // a second click closes the pane and the window narrows
        Gui.click(label);
        assertEquals(width, main.getWidth());
        assertEquals(null, Gui.field(chatPanel(), "messageHistory"));
        assertFalse(history.isVisible());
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

    /** Contacts tab → the person → 进入聊天, then waits for the chat panel. */
    @SuppressWarnings("unchecked")
    private static void openChat(final String name) throws Exception {
        Gui.click((JLabel) Gui.field(Gui.field(main, "main_leftJPanel"), "address"));
        final Main_rightContactJPanel contacts = (Main_rightContactJPanel) Gui.field(main, "main_rightContactJPanel");
        final JList<Contacts> list = (JList<Contacts>) Gui.field(contacts, "contactList");
        CircleButton enter = Gui.waitFor("进入聊天 for " + name, new Callable<CircleButton>() {
            @Override
            public CircleButton call() throws Exception {
                // the list is refilled while the sign-in sync runs, which drops a selection
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if (name.equals(list.getModel().getElementAt(i).name) && !list.isSelectedIndex(i)) {
                        list.setSelectedIndex(i);
                    }
                }
                for (CircleButton b : Gui.all((JPanel) Gui.field(contacts, "mainContact"), CircleButton.class)) {

                    if (b.getText().contains("进入聊天") && b.isShowing()) {
                        return b;
                    }
                }
                return null;
            }
        });
        Gui.click(enter);
        Gui.waitFor("the chat with " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ChatList c = (ChatList) Gui.field(messages(), "currentSelectChatListBean");
                return c != null && name.equals(c.showname) && chatPanel() != null && chatPanel().isShowing();
            }
        });
    }

    /** Types the text into the editor and presses Enter. */
    private static void send(final String text) throws Exception {
        final JTextPane edit = (JTextPane) Gui.field(chatPanel(), "edit");
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                edit.replaceSelection(text);
                edit.replaceSelection("\n");
            }
        });
    }

    private static BaseChatItemView find(String text) throws Exception {
        JTextPane transcript = (JTextPane) Gui.field(chatPanel(), "jTextPane");
        for (BaseChatItemView v : Gui.all(transcript, BaseChatItemView.class)) {
            if (v.mChat != null && text.equals(v.mChat.message) && v.isAncestorOf(v.textPane)) {
                return v;
            }
        }
        return null;
    }

    /** The bubble in the open chat that shows the text. */
    private static BaseChatItemView bubble(final String text) throws Exception {
        return Gui.waitFor("a bubble with " + text, new Callable<BaseChatItemView>() {
            @Override
            public BaseChatItemView call() throws Exception {
                return find(text);
            }
        });
    }

    private static void transcriptShows(final String notice) throws Exception {
        Gui.waitFor("the notice " + notice, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (JLabel l : Gui.all((JTextPane) Gui.field(chatPanel(), "jTextPane"), JLabel.class)) {
                    if (notice.equals(l.getText())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** A right click on the bubble's text, as the mouse sends it; returns the entries of the menu. */
    private static List<String> menuOf(final BaseChatItemView v) throws Exception {
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                v.textPane.dispatchEvent(new MouseEvent(v.textPane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                        MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON3));
            }
        });
        return Gui.waitFor("the bubble menu", new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                BaseMenuItemsPopup popup = menu();
                if (!popup.isShowing()) {
                    return null;
                }
                List<String> names = new ArrayList<String>();
                for (BasePopupMenuItemView item : Gui.all(popup, BasePopupMenuItemView.class)) {
                    names.add(item.content.getText());
                }
                return names;
            }
        });
    }

    private static BaseMenuItemsPopup menu() throws Exception {
        return (BaseMenuItemsPopup) Gui.field(ChatPopupMenuManager.getInstance(), "itemsPopup");
    }

    /** A left click on the menu entry, posted so that a modal dialog it opens does not hold the test. */
    private static void clickItem(String name) throws Exception {
        for (final BasePopupMenuItemView item : Gui.all(menu(), BasePopupMenuItemView.class)) {
            if (name.equals(item.content.getText())) {
                later(item, new Point(10, 10), 1);
                Gui.waitFor("the menu closed", new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return !menu().isVisible();
                    }
                });
                return;
            }
        }
        throw new AssertionError("no menu entry " + name);
    }

    private static void closeMenu() throws Exception {
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                try {
                    menu().setVisible(false);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private static void later(final Component c, final Point p, final int count) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                long t = System.currentTimeMillis();
                for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                    c.dispatchEvent(new MouseEvent(c, id, t, MouseEvent.BUTTON1_DOWN_MASK, p.x, p.y, count, false, MouseEvent.BUTTON1));
                }
            }
        });
    }

    /** Presses OK on the showing option pane (a message or a confirmation). */
    private static void closeOptionPane() throws Exception {
        final JOptionPane pane = Gui.waitFor("an option pane", new Callable<JOptionPane>() {
            @Override
            public JOptionPane call() {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && !Gui.all(w, JOptionPane.class).isEmpty()) {
                        return Gui.all(w, JOptionPane.class).get(0);
                    }
                }
                return null;
            }
        });
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                pane.setValue(JOptionPane.OK_OPTION);
            }
        });
    }

    private static ZhuanFaDialog forwardDialog(BaseChatItemView v) throws Exception {
        menuOf(v);
        clickItem("转发");
        return Gui.window(ZhuanFaDialog.class);
    }

    /** The names the forward dialog lists. */
    private static List<String> names(ZhuanFaDialog dialog) throws Exception {
        DefaultListModel<?> model = (DefaultListModel<?>) Gui.field(dialog, "model");
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < model.getSize(); i++) {
            l.add(((Contacts) model.getElementAt(i)).name);
        }
        return l;
    }

    /** A click on the row with this name, then OK on the confirmation; the dialog closes. */
    private static void pick(final ZhuanFaDialog dialog, String name) throws Exception {
        final JList<?> list = (JList<?>) Gui.field(dialog, "jlist");
        int row = names(dialog).indexOf(name);
        Point p = list.indexToLocation(row);
        later(list, new Point(p.x + 5, p.y + 5), 1);
        closeOptionPane();
        Gui.waitFor("the forward dialog closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
    }

    /** The messages of the history pane, top to bottom, once its last one is last (any, if null). */
    private static List<String> page(final MessageHistory history, final String last) throws Exception {
        return Gui.waitFor("the history page ending with " + last, new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                // in document order, as the pane shows them
                List<String> l = new ArrayList<String>();
                javax.swing.text.Element root = ((JTextPane) Gui.field(history, "jTextPane")).getStyledDocument().getDefaultRootElement();
                for (int i = 0; i < root.getElementCount(); i++) {
                    javax.swing.text.Element par = root.getElement(i);
                    for (int j = 0; j < par.getElementCount(); j++) {
                        Component c = StyleConstants.getComponent(par.getElement(j).getAttributes());
                        if (c instanceof BaseHistoryMessageItemView) {
                            l.add(((BaseHistoryMessageItemView) c).textPane.getText().trim());
                        }
                    }
                }
                boolean done = ((SwingWorker<?, ?>) Gui.field(history, "task")).isDone();
                return done && !l.isEmpty() && (last == null || last.equals(l.get(l.size() - 1))) ? l : null;
            }
        });
    }

    private static String dbMessage(String userKey, String mk) {
        for (Chat c : BaseDao.getChatDao().getChatList(userKey, 1)) {
            if (mk.equals(c.messagekey)) {
                return c.message;
            }
        }
        return null;
    }

    private static ChatList dbRow(String userKey) {
        for (ChatList c : BaseDao.getChatDao().getAllList()) {
            if (userKey.equals(c.user_key)) {
                return c;
            }
        }
        return null;
    }

    private static void waitRow(final String userKey) throws Exception {
        Gui.waitFor("the conversation " + userKey, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dbRow(userKey) != null;
            }
        });
    }

    private static void waitStored(final String userKey, final String message) throws Exception {
        Gui.waitFor(message + " stored under " + userKey, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Chat c : BaseDao.getChatDao().getChatList(userKey, 1)) {
                    if (message.equals(c.message) && "0".equals(c.isComMsg)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static void waitPreview(final String userKey, final String preview) throws Exception {
        Gui.waitFor("the preview " + preview, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JList<ChatList> list = chatList();
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    ChatList c = list.getModel().getElementAt(i);
                    if (userKey.equals(c.user_key) && preview.equals(c.msgContent)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
