package app;

import app.bean.ChatSearchInfo;
import app.bean.ChatUser;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.Contacts;
import app.telvivel.bean.ImContact;
import app.telvivel.sqlite.dao.BaseDao;
import app.ui.JDialog.UserDetailDialog;
import app.ui.componentview.UserDetailPanel;
import app.ui.frame.MainJFrame_new;
import app.ui.jDialogNew.SearchLocalContactDialog;
import app.ui.jDialogNew.SearchNetContactDialog;
import app.ui.jPanelNew.Main_rightContactJPanel;
import app.ui.jPanelNew.Main_rightMessageJPanel;
import app.ui.jPanelNew.SearchTitleJPanel;
import app.ui.widget.CircleImageView;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.*;
import java.awt.*;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Alice signed in through the real windows; bob and dave are raw sockets: local and network
 * contact search, the user card, adding a buddy, and the deletebuddy and movetoteam pushes.
 */
public class ContactsTest {

    private static MainJFrame_new main;
    private static Peer bob, dave;

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
        bob = new Peer("1002");
        dave = new Peer("1004");
        main = Gui.signIn("alice", "alice123");
        waitContact("王五");
    }

    @AfterClass
    public static void stop() {
        bob.close();
        dave.close();
    }

    @Test
    public void localSearchFindsContactsAndGroupsAndOpensTheChat() throws Exception {
        later(Gui.all(messages(), SearchTitleJPanel.SearchField.class).get(0), 1);
        SearchLocalContactDialog dialog = Gui.window(SearchLocalContactDialog.class);
        @SuppressWarnings("unchecked") JList<Contacts> list = (JList<Contacts>) Gui.field(dialog, "chatList");

        search(dialog, "  ");
        assertEquals(0, list.getModel().getSize());
        search(dialog, "王");
        rows(list, "[联系人 王五]");
        search(dialog, "项目");
        rows(list, "[群组 项目组]");

        search(dialog, "王五");
        rows(list, "[联系人 王五]");
        later(list, list.indexToLocation(0), 2);
        waitOpen("王五");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void netSearchAddsABuddyThatBothUsersThenHave() throws Exception {
        SearchNetContactDialog dialog = openNetSearch();
        @SuppressWarnings("unchecked") JList<ChatSearchInfo.ChatSearchInfoUser> list =
                (JList<ChatSearchInfo.ChatSearchInfoUser>) Gui.field(dialog, "chatList");

        // an empty search asks nothing: the list stays empty
        search(dialog, "  ");
        Thread.sleep(500);
        assertEquals(0, list.getModel().getSize());

        search(dialog, "赵");
        netRows(list, "[oa:1004 赵六 - oa/研发部]");
        UserDetailDialog card = hover(dialog, list, 0);
        assertEquals("赵六 深圳 研发部 dave@example.com", card.getContent().name.getText() + " " + card.getContent().city.getText()
                + " " + card.getContent().company.getText() + " " + card.getContent().email.getText());
        assertTrue(card.getContent().send.isVisible() && card.getContent().addbuddy.isVisible());

        Gui.click(card.getContent().addbuddy);
        Map<String, String> told = dave.await("addbuddy");
        assertEquals("oa:1001 oa:1004", told.get("form") + " " + told.get("msgContent"));
        waitContact("赵六");
        List<ImContact> stored = BaseDao.getImChatDao().selectContact("oa:1004", null);
        assertEquals("赵六 我的好友", stored.get(0).truename + " " + stored.get(0).contact_group_id);
        Gui.waitFor("the added-buddy notice", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ChatList row = row("oa:1001_oa:1004chat_");
                return row != null && row.msgContent.startsWith("你已添加了赵六为好友");
            }
        });
        dave.send("command", "getbuddyV3");
        assertTrue(dave.await("getbuddyV3_ret").get("message").contains("oa:1001,"));
        close(dialog);
    }

    @Test
    public void userCardShowsOwnDataOrABuddyWithSendMessageOnly() throws Exception {
        // the own avatar: the card is filled from the sign-in data, without buttons
        Gui.click(Gui.all((JPanel) Gui.field(main, "main_leftJPanel"), CircleImageView.class).get(0));
        final UserDetailDialog own = card("1001");
        assertEquals("张三 北京", own.getContent().name.getText() + " " + own.getContent().city.getText());
        assertFalse(own.getContent().send.isVisible() || own.getContent().addbuddy.isVisible());
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                own.setVisible(false);
            }
        });

        // a buddy found by network search: no 加好友; a card whose avatar is not cached yet still fills
        SearchNetContactDialog dialog = openNetSearch();
        @SuppressWarnings("unchecked") JList<ChatSearchInfo.ChatSearchInfoUser> list =
                (JList<ChatSearchInfo.ChatSearchInfoUser>) Gui.field(dialog, "chatList");
        search(dialog, "王五");
        netRows(list, "[oa:1003 王五 - oa/市场部]");
        UserDetailDialog card = hover(dialog, list, 0);
        assertEquals("王五", card.getContent().name.getText());
        assertTrue(card.getContent().send.isVisible());
        assertFalse(card.getContent().addbuddy.isVisible());
        final UserDetailPanel content = card.getContent();
        final ChatUser uncached = new ChatUser();
        uncached.TrueName = "王五";
        uncached.CityName = "佛山";
        uncached.LogoUrl = "http://127.0.0.1:" + Gui.server.httpPort() + "/files/not_cached_yet.png";
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                content.initData(uncached);
            }
        });
        assertEquals("佛山", content.city.getText());

        // 发消息 closes the search and opens the chat
        Gui.click(content.send);
        waitOpen("王五");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deletebuddyPushRemovesTheContactAndTheNextOneHeadsTheList() throws Exception {
        final JList<Contacts> list = waitContact("李四");
        assertEquals("联系人 1 李四", head(list));
        final int size = list.getModel().getSize();
        bob.send("command", "deletebuddy", "sendto", "oa:1001", "msgContent", "oa:1001");
        Gui.waitFor("李四 gone from the contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getModel().getSize() == size - 1;
            }
        });
        assertFalse(names(list).contains("李四"));
        assertTrue(head(list), head(list).startsWith("联系人 1 "));
        Gui.waitFor("李四 gone from the database", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BaseDao.getImChatDao().selectContact("oa:1002", null).isEmpty();
            }
        });
    }

    @Test
    public void movetoteamPushShowsTheBlacklistNotice() throws Exception {
        bob.send("command", "movetoteam", "sendto", "oa:1001", "msgContent", "oa:1001", "message", "黑名单,1");
        final String key = "oa:1001_oa:1002chat_";
        Gui.waitFor("the notice in the list", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ChatList r = row(key);
                return r != null && "李四已将您加入黑名单。".equals(r.msgContent);
            }
        });
        List<Chat> stored = BaseDao.getChatDao().getChatList(key, 1);
        Chat last = stored.get(stored.size() - 1);
        assertEquals("movetoteam 李四已将您加入黑名单。", last.command + " " + last.message);

        // opened, the conversation shows it as a centred notice
        Gui.click((JLabel) Gui.field(Gui.field(main, "main_leftJPanel"), "message"));
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                try {
                    JList<ChatList> l = chatList();
                    for (int i = 0; i < l.getModel().getSize(); i++) {
                        if (key.equals(l.getModel().getElementAt(i).user_key)) {
                            l.setSelectedIndex(i);
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Gui.waitFor("the notice in the chat", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Object panel = Gui.field(messages(), "currentMainChatJPanel");
                for (JLabel l : Gui.all((JTextPane) Gui.field(panel, "jTextPane"), JLabel.class)) {
                    if ("李四已将您加入黑名单。".equals(l.getText())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    // ------------------------------------------------------------------ helpers

    private static Main_rightMessageJPanel messages() throws Exception {
        return (Main_rightMessageJPanel) Gui.field(main, "main_rightMessageJPanel");
    }

    @SuppressWarnings("unchecked")
    private static JList<ChatList> chatList() throws Exception {
        return (JList<ChatList>) Gui.field(messages(), "chatJList");
    }

    @SuppressWarnings("unchecked")
    private static JList<Contacts> contacts() throws Exception {
        return (JList<Contacts>) Gui.field((Main_rightContactJPanel) Gui.field(main, "main_rightContactJPanel"), "contactList");
    }

    private static List<String> names(JList<Contacts> list) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            l.add(list.getModel().getElementAt(i).name);
        }
        return l;
    }

    private static String head(JList<Contacts> list) {
        Contacts c = list.getModel().getElementAt(0);
        return c.type + " " + c.istop + " " + c.name;
    }

    /** The contacts list once it shows this name. */
    private static JList<Contacts> waitContact(final String name) throws Exception {
        final JList<Contacts> list = contacts();
        Gui.waitFor(name + " in the contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(list).contains(name);
            }
        });
        return list;
    }

    private static ChatList row(String userKey) throws Exception {
        JList<ChatList> list = chatList();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (userKey.equals(list.getModel().getElementAt(i).user_key)) {
                return list.getModel().getElementAt(i);
            }
        }
        return null;
    }

    /** A click posted to the event queue, so that a modal dialog it opens does not hold the test. */
    private static void later(final Component c, final Point p, final int count) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                long t = System.currentTimeMillis();
                for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                    c.dispatchEvent(new MouseEvent(c, id, t, MouseEvent.BUTTON1_DOWN_MASK, p.x + 5, p.y + 5, count, false, MouseEvent.BUTTON1));
                }
            }
        });
    }

    private static void later(Component c, int count) {
        later(c, new Point(0, 0), count);
    }

    /** The "+" beside the search field of the message tab. */
    private static SearchNetContactDialog openNetSearch() throws Exception {
        SearchTitleJPanel title = Gui.all(messages(), SearchTitleJPanel.class).get(0);
        later(title.getComponent(1), 1);
        return Gui.window(SearchNetContactDialog.class);
    }

    /** Types into the dialog's search field and presses Enter. */
    private static void search(Window dialog, final String text) throws Exception {
        final JTextField edit = Gui.all(dialog, JTextField.class).get(0);
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                edit.setText(text);
            }
        });
        Gui.key(edit, KeyEvent.VK_ENTER, 0);
    }

    /** Waits until the local search results read "[type name, …]". */
    private static void rows(final JList<Contacts> list, final String expected) throws Exception {
        Gui.waitFor("the results " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> l = new ArrayList<String>();
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    l.add(list.getModel().getElementAt(i).type + " " + list.getModel().getElementAt(i).name);
                }
                return expected.equals(l.toString());
            }
        });
    }

    /** Waits until the network search results read "[imusername realname - usertype/sname, …]". */
    private static void netRows(final JList<ChatSearchInfo.ChatSearchInfoUser> list, final String expected) throws Exception {
        Gui.waitFor("the results " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> l = new ArrayList<String>();
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    ChatSearchInfo.ChatSearchInfoUser u = list.getModel().getElementAt(i);
                    l.add(u.imusername + " " + u.realname + " - " + u.usertype + "/" + u.sname);
                }
                return expected.equals(l.toString());
            }
        });
    }

    /** The mouse moved onto the row: the card that it opens, once it is filled. */
    private static UserDetailDialog hover(SearchNetContactDialog dialog, final JList<?> list, int row) throws Exception {
        final Point p = list.indexToLocation(row);
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, p.x + 20, p.y + 20, 0, false));
            }
        });
        final String id = ((ChatSearchInfo.ChatSearchInfoUser) list.getModel().getElementAt(row)).username;
        return card(id);
    }

    /** The showing card for this id, once its worker filled it. */
    private static UserDetailDialog card(final String id) throws Exception {
        return Gui.waitFor("the card of " + id, new Callable<UserDetailDialog>() {
            @Override
            public UserDetailDialog call() {
                for (Window w : Window.getWindows()) {
                    for (UserDetailDialog d : Gui.all(w, UserDetailDialog.class)) {
                        if (d.isShowing() && id.equals(d.getId()) && !"".equals(d.getContent().name.getText())
                                && d.getContent().name.getText() != null) {
                            return d;
                        }
                    }
                }
                return null;
            }
        });
    }

    private static void waitOpen(final String name) throws Exception {
        Gui.waitFor("the chat with " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ChatList c = (ChatList) Gui.field(messages(), "currentSelectChatListBean");
                return c != null && name.equals(c.showname) && Gui.field(messages(), "currentMainChatJPanel") != null;
            }
        });
    }

    private static void close(final Window w) throws Exception {
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                w.dispose();
            }
        });
    }
}
