package app;

import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.Contacts;
import app.telvivel.bean.ImChatGroup;
import app.telvivel.bean.ImContact;
import app.telvivel.command.basechatitem.BaseChatItemView;
import app.telvivel.command.basechatitem.ChatItemLeftViewChat;
import app.telvivel.command.basechatitem.ChatItemRightViewChat;
import app.telvivel.sqlite.dao.BaseDao;
import app.ui.JPopup.EditAndSendFormJPopup;
import app.ui.frame.MainJFrame_new;
import app.ui.jPanelNew.GroupJPanel;
import app.ui.jPanelNew.Main_rightContactJPanel;
import app.ui.jPanelNew.Main_rightMessageJPanel;
import app.ui.widget.CircleButton;
import app.ui.widget.CircleImageView;
import app.ui.widget.SendButton;
import app.ui.widget.emoji.EmojiIcon;
import app.ui.widget.emoji.EmojiPanel;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.*;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Alice signed in through the real windows, chatting with bob and carol, who are raw sockets
 * (Peer): contacts sync, conversations, text, emoji, link cards, group @-mentions, unread dots,
 * the tray flash and the message commands the client does not show.
 */
public class ChatTest {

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
        // alice is not signed in yet: the server keeps this for her
        carol.send("command", "chat", "sendto", "oa:1001", "message", "你在吗");
        main = Gui.signIn("alice", "alice123");
    }

    @AfterClass
    public static void stop() {
        bob.close();
        carol.close();
    }

    @Test
    public void signInSyncsBuddiesAndTheGroupIntoTheContactsTab() throws Exception {
        List<ImContact> buddies = Gui.waitFor("the buddies in ImChatDao", new Callable<List<ImContact>>() {
            @Override
            public List<ImContact> call() {
                List<ImContact> l = BaseDao.getImChatDao().selectContact("", "");
                return l.size() == 2 ? l : null;
            }
        });
        Set<String> names = new HashSet<String>();
        for (ImContact c : buddies) {
            names.add(c.imusername + " " + c.truename + " " + c.city);
        }
        assertTrue(names.toString(), names.contains("oa:1002 李四 上海") && names.contains("oa:1003 王五 广州"));
        List<ImChatGroup> groups = BaseDao.getImChatDao().getListChatGroup("", "");
        assertEquals(1, groups.size());
        assertEquals("G1001 项目组 3", groups.get(0).serverid + " " + groups.get(0).name + " " + groups.get(0).count);

        final JList<Contacts> list = showContacts();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            Contacts c = list.getModel().getElementAt(i);
            rows.add(c.type + c.istop + " " + c.name);
        }
        assertEquals("[联系人1 李四, 联系人0 王五, 群组1 项目组]", rows.toString());

        // a person's page, then the group's page with its members from the server
        select(list, "李四");
        Gui.waitFor("李四's page", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String page = labels(contactPage()).toString();
                return page.contains("李四") && page.contains("上海") && page.contains("产品部") && page.contains("bob@example.com");
            }
        });
        select(list, "项目组");
        Gui.waitFor("the group's members", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<GroupJPanel> g = Gui.all(contactPage(), GroupJPanel.class);
                return !g.isEmpty() && labels(g.get(0)).containsAll(java.util.Arrays.asList("张三", "李四", "王五", "当前第1页，共1页"));
            }
        });
    }

    @Test
    public void offlineMessageArrivesAtSignInAndItsUnreadDotClearsOnSelection() throws Exception {
        final JList<ChatList> list = chatList();
        final int row = Gui.waitFor("carol's offline message in the list", new Callable<Integer>() {
            @Override
            public Integer call() {
                int i = rowOf(list, ALICE_CAROL);
                return i >= 0 && "1".equals(list.getModel().getElementAt(i).newcount) ? i : null;
            }
        });
        assertEquals("你在吗", list.getModel().getElementAt(row).msgContent);
        assertTrue(dotShown(list, row));
        assertEquals("1", dbRow(ALICE_CAROL).newcount);

        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                list.setSelectedIndex(row);
            }
        });
        assertFalse(dotShown(list, rowOf(list, ALICE_CAROL)));
        Gui.waitFor("newcount 0 in the database", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "0".equals(dbRow(ALICE_CAROL).newcount);
            }
        });
        bubble(ChatItemLeftViewChat.class, "你在吗");
    }

    @Test
    public void chatOpenedFromAContactSendsAndReceivesTextAndTheTrayBlinks() throws Exception {
        openChat("李四");
        clickTray();
        assertFalse("the tray is still after a click on it", trayBlinks(1200));

        type("下午三点开会");
        Gui.click(Gui.all(chatPanel(), SendButton.class).get(0));
        Map<String, String> got = awaitMessage(bob, "chat", "下午三点开会");
        assertEquals("oa:1001 oa:1002 张三", got.get("form") + " " + got.get("sendto") + " " + got.get("nickname"));
        bubble(ChatItemRightViewChat.class, "下午三点开会");
        Gui.waitFor("the sent row in the database", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasRow(ALICE_BOB, "下午三点开会", "0");
            }
        });

        bob.send("command", "chat", "sendto", "oa:1001", "message", "好的 收到");
        bubble(ChatItemLeftViewChat.class, "好的 收到");
        assertTrue(hasRow(ALICE_BOB, "好的 收到", "1"));
        assertTrue("the tray blinks on a new message", trayBlinks(5000));
        clickTray();
    }

    @Test
    public void editorSendsOnEnterOnlyAndKeepsToTheLengthLimit() throws Exception {
        openChat("李四");
        final JTextPane edit = edit();
        // blank: nothing goes out; Shift+Enter: a line break, no send; Enter: send
        type("   ");
        type("\n");
        assertEquals("   ", edit.getText());
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                edit.setText("");
            }
        });
        type("第一行");
        Gui.key(edit, KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK);
        type("第二行");
        assertEquals("第一行\n第二行", edit.getText());
        type("\n");
        assertEquals("第一行\n第二行", bob.await("chat").get("message"));
        assertEquals("", edit.getText());

        // at most 400 characters: a longer insert is refused with a toast
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 399; i++) {
            s.append('x');
        }
        type(s.toString());
        type("yz");
        assertEquals(399, edit.getText().length());
        Gui.waitShows("输入字符超过限制：400");
        type("y");
        assertEquals(400, edit.getText().length());
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                edit.setText("");
            }
        });
    }

    @Test
    public void emojiFromThePopupGoesOutAsItsWordAndComesBackAsAnIcon() throws Exception {
        openChat("李四");
        final JTextPane edit = edit();
        pickEmoji(4);
        assertEquals("[5]", edit.getText());
        assertTrue(StyleConstants.getIcon(edit.getStyledDocument().getCharacterElement(0).getAttributes()) instanceof EmojiIcon);
        // deleting its "]" removes the whole emoji; a typed "[ab]" loses only the "]"
        remove(edit, 2);
        assertEquals("", edit.getText());
        type("[ab]");
        remove(edit, 3);
        assertEquals("[ab", edit.getText());
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                edit.setText("");
            }
        });

        type("好");
        pickEmoji(0);
        type("\n");
        awaitMessage(bob, "chat", "好[1]");

        bob.send("command", "chat", "sendto", "oa:1001", "message", "哈哈[2]!");
        BaseChatItemView v = bubble(ChatItemLeftViewChat.class, "哈哈[2]!");
        assertEquals("哈哈[2] !", v.textPane.getText());
        StyledDocument doc = v.textPane.getStyledDocument();
        int at = v.textPane.getText().indexOf("[2]");
        assertTrue(StyleConstants.getIcon(doc.getCharacterElement(at).getAttributes()) instanceof EmojiIcon);
        assertNull(StyleConstants.getIcon(doc.getCharacterElement(0).getAttributes()));
    }

    @Test
    public void urlOnlyTextGoesOutWithItsLinkCard() throws Exception {
        openChat("李四");
        String base = System.getProperty("app.server");
        String page = base + "/page/demo.html";
        type(page);
        type("\n");
        Map<String, String> got = awaitMessage(bob, "chat", page);
        JSONObject card = new JSONObject(got.get("msgContent"));
        assertEquals("演示页面 Demo page", card.getString("title"));
        assertEquals(base + "/files/demo.png", card.getString("pic"));
        assertTrue(card.getString("desc").startsWith("这是替身服务器"));
        // the own bubble draws the card: title, picture and description
        final BaseChatItemView v = bubble(ChatItemRightViewChat.class, page);
        Gui.waitFor("the card's title and picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                StyledDocument doc = v.textPane.getStyledDocument();
                String text = v.textPane.getText();
                int icon = text.indexOf("icon");
                return text.startsWith("演示页面 Demo page\n") && icon > 0
                        && StyleConstants.getIcon(doc.getCharacterElement(icon).getAttributes()) != null;
            }
        });
        assertEquals("[链接]", chatList().getModel().getElementAt(rowOf(chatList(), ALICE_BOB)).msgContent);

        // a page the server cannot read: the URL goes out as plain text, shown as a link
        String missing = base + "/page/missing.html";
        type(missing);
        type("\n");
        got = awaitMessage(bob, "chat", missing);
        assertTrue(got.get("msgContent") == null || got.get("msgContent").isEmpty());
        BaseChatItemView plain = bubble(ChatItemRightViewChat.class, missing);
        assertTrue(labels(plain.textPane).contains(missing));
    }

    @Test
    public void groupChatMentionPicksAMemberAndFlagsThePreview() throws Exception {
        JList<Contacts> contacts = showContacts();
        select(contacts, "项目组");
        enterChat();
        Gui.waitFor("the group conversation", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ChatList c = (ChatList) Gui.field(messages(), "currentSelectChatListBean");
                return c != null && "G1001".equals(c.houseid) && chatPanel() != null;
            }
        });
        JTextPane edit = edit();
        type("@");
        Gui.key(edit, KeyEvent.VK_2, InputEvent.SHIFT_DOWN_MASK);
        final EditAndSendFormJPopup pop = Gui.waitFor("the member popup", new Callable<EditAndSendFormJPopup>() {
            @Override
            public EditAndSendFormJPopup call() {
                for (Window w : Window.getWindows()) {
                    for (EditAndSendFormJPopup p : Gui.all(w, EditAndSendFormJPopup.class)) {
                        if (p.isShowing() && labels(p).contains("王五")) {
                            return p;
                        }
                    }
                }
                return null;
            }
        });
        // alice owns the group, so 所有人 is offered; she is not offered herself
        assertEquals("[所有人, 李四, 王五]", labels(pop).toString());
        for (JLabel l : Gui.all(pop, JLabel.class)) {
            if ("李四".equals(l.getText())) {
                Gui.click(l);
            }
        }
        assertFalse(pop.isVisible());
        type(" 请看一下");
        assertEquals("@李四 请看一下", edit.getText());
        Gui.click(Gui.all(chatPanel(), SendButton.class).get(0));
        for (Peer p : new Peer[]{bob, carol}) {
            Map<String, String> got = awaitMessage(p, "group_chat", "@李四 请看一下");
            assertEquals("G1001 项目组 {\"atlist\":\"oa:1002,\"}", got.get("houseid") + " " + got.get("housetitle") + " " + got.get("msgContent"));
        }
        assertEquals("张三: @李四 请看一下", dbRow(ALICE_GROUP).msgContent);

        // a member's message naming alice is flagged; one naming someone else is not
        bob.send("command", "group_chat", "houseid", "G1001", "message", "@张三 好", "msgContent", "{\"atlist\":\"oa:1001,\"}");
        waitPreview(ALICE_GROUP, "<html><font color=\"red\">[有人@我]</font>李四: @张三 好</html>");
        carol.send("command", "group_chat", "houseid", "G1001", "message", "@李四 在", "msgContent", "{\"atlist\":\"oa:1002,\"}");
        waitPreview(ALICE_GROUP, "王五: @李四 在");
        bubble(ChatItemLeftViewChat.class, "@李四 在");
    }

    @Test
    public void unknownCommandsShowAsUnsupportedAndIgnoredOnesLeaveNoTrace() throws Exception {
        bob.send("command", "notice", "sendto", "oa:1001", "message", "公告一");
        bob.send("command", "video", "sendto", "oa:1001", "message", "http://127.0.0.1/v.mp4");
        Gui.waitFor("the unsupported message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasRow(ALICE_BOB, "不支持该消息类型，请登陆APP查看", "1");
            }
        });
        List<Chat> rows = BaseDao.getChatDao().getChatList(ALICE_BOB, 1);
        for (Chat c : rows) {
            assertFalse(c.message, c.message.contains("公告一") || c.message.contains("v.mp4"));
        }
        assertEquals("chat", rows.get(rows.size() - 1).command);
    }

    // ------------------------------------------------------------------ helpers

    private static Main_rightMessageJPanel messages() throws Exception {
        return (Main_rightMessageJPanel) Gui.field(main, "main_rightMessageJPanel");
    }

    private static Main_rightContactJPanel contactsPanel() throws Exception {
        return (Main_rightContactJPanel) Gui.field(main, "main_rightContactJPanel");
    }

    private static JPanel contactPage() throws Exception {
        return (JPanel) Gui.field(contactsPanel(), "mainContact");
    }

    @SuppressWarnings("unchecked")
    private static JList<ChatList> chatList() throws Exception {
        return (JList<ChatList>) Gui.field(messages(), "chatJList");
    }

    private static Main_rightMessageJPanel.MainChatJPanel chatPanel() throws Exception {
        return (Main_rightMessageJPanel.MainChatJPanel) Gui.field(messages(), "currentMainChatJPanel");
    }

    private static JTextPane edit() throws Exception {
        return (JTextPane) Gui.field(chatPanel(), "edit");
    }

    /** The 通讯录 tab, as a click on it; returns the contacts list once it is filled. */
    @SuppressWarnings("unchecked")
    private static JList<Contacts> showContacts() throws Exception {
        Gui.click((JLabel) Gui.field(Gui.field(main, "main_leftJPanel"), "address"));
        final JList<Contacts> list = (JList<Contacts>) Gui.field(contactsPanel(), "contactList");
        Gui.waitFor("the contacts list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.isShowing() && list.getModel().getSize() == 3;
            }
        });
        return list;
    }

    private static void select(final JList<Contacts> list, final String name) throws Exception {
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if (name.equals(list.getModel().getElementAt(i).name)) {
                        list.setSelectedIndex(i);
                    }
                }
            }
        });
    }

    /** The 进入聊天 button of the page shown beside the contacts list. */
    private static void enterChat() throws Exception {
        CircleButton b = Gui.waitFor("进入聊天", new Callable<CircleButton>() {
            @Override
            public CircleButton call() throws Exception {
                for (CircleButton b : Gui.all(contactPage(), CircleButton.class)) {
                    if (b.getText().contains("进入聊天") && b.isShowing()) {
                        return b;
                    }
                }
                return null;
            }
        });
        Gui.click(b);
    }

    /** Contacts tab → the person → 进入聊天, then waits for the chat panel. */
    private static void openChat(final String name) throws Exception {
        select(showContacts(), name);
        enterChat();
        Gui.waitFor("the chat with " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ChatList c = (ChatList) Gui.field(messages(), "currentSelectChatListBean");
                return c != null && name.equals(c.showname) && chatPanel() != null && chatPanel().isShowing();
            }
        });
    }

    /** Text as typing puts it into the editor ("\n" is the Enter key). */
    private static void type(final String text) throws Exception {
        final JTextPane edit = edit();
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                edit.replaceSelection(text);
            }
        });
    }

    /** Backspace on the character at offset. */
    private static void remove(final JTextPane edit, final int offset) throws Exception {
        Gui.onEdt(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                edit.getDocument().remove(offset, 1);
                return null;
            }
        });
    }

    /** The emoji button, then the i-th emoji of its popup. */
    private static void pickEmoji(int i) throws Exception {
        JPanel bar = (JPanel) Gui.field(chatPanel(), "sendAndEditJPanel");
        Gui.click(bar.getComponent(1));
        EmojiPanel panel = Gui.waitFor("the emoji popup", new Callable<EmojiPanel>() {
            @Override
            public EmojiPanel call() {
                for (Window w : Window.getWindows()) {
                    for (EmojiPanel p : Gui.all(w, EmojiPanel.class)) {
                        if (p.isShowing()) {
                            return p;
                        }
                    }
                }
                return null;
            }
        });
        Gui.click(panel.getIcons()[i]);
    }

    /** The next frame of this command whose message is text (earlier ones are passed over). */
    private static Map<String, String> awaitMessage(Peer p, String command, String text) throws Exception {
        while (true) {
            Map<String, String> m = p.await(command);
            if (text.equals(m.get("message"))) {
                return m;
            }
        }
    }

    /** The bubble of this class in the open chat that shows the message text. */
    private static BaseChatItemView bubble(final Class<? extends BaseChatItemView> type, final String text) throws Exception {
        return Gui.waitFor("a " + type.getSimpleName() + " with " + text, new Callable<BaseChatItemView>() {
            @Override
            public BaseChatItemView call() throws Exception {
                JTextPane transcript = (JTextPane) Gui.field(chatPanel(), "jTextPane");
                for (BaseChatItemView v : Gui.all(transcript, type)) {
                    if (v.getClass() == type && v.mChat != null && text.equals(v.mChat.message)) {
                        return v;
                    }
                }
                return null;
            }
        });
    }

    private static List<String> labels(Component root) {
        List<String> l = new ArrayList<String>();
        for (JLabel label : Gui.all(root, JLabel.class)) {
            if (label.getText() != null && !label.getText().isEmpty()) {
                l.add(label.getText());
            }
        }
        return l;
    }

    private static int rowOf(JList<ChatList> list, String userKey) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (userKey.equals(list.getModel().getElementAt(i).user_key)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the row as the list's renderer draws it carries the unread dot. */
    private static boolean dotShown(final JList<ChatList> list, final int row) throws Exception {
        return Gui.onEdt(new Callable<Boolean>() {
            @Override
            @SuppressWarnings("unchecked")
            public Boolean call() {
                Component c = ((ListCellRenderer<ChatList>) list.getCellRenderer()).getListCellRendererComponent(
                        list, list.getModel().getElementAt(row), row, list.isSelectedIndex(row), false);
                return Gui.all(c, CircleImageView.class).get(0).isNewMsg();
            }
        });
    }

    private static void waitPreview(final String userKey, final String preview) throws Exception {
        Gui.waitFor("the preview " + preview, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                int i = rowOf(chatList(), userKey);
                return i >= 0 && preview.equals(chatList().getModel().getElementAt(i).msgContent);
            }
        });
    }

    private static ChatList dbRow(String userKey) {
        for (ChatList c : BaseDao.getChatDao().getAllList()) {
            if (userKey.equals(c.user_key)) {
                return c;
            }
        }
        throw new AssertionError("no chatlist row " + userKey);
    }

    private static boolean hasRow(String userKey, String message, String isComMsg) {
        for (Chat c : BaseDao.getChatDao().getChatList(userKey, 1)) {
            if (message.equals(c.message) && isComMsg.equals(c.isComMsg)) {
                return true;
            }
        }
        return false;
    }

    /** A click on the tray icon, as the tray sends it. */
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
}
