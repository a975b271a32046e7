/*
 * Drives the desktop client end to end against a stub server. Before any test runs, the server
 * starts, raw socket peers connect as the ids 1002 and 1004, and the user alice signs in through
 * the real windows. Each test acts on Swing components found through Gui, using clicks, key
 * presses and reflective field reads. It then polls with Gui.waitFor until the UI, the local data
 * read through BaseDao, or a message a peer received reaches the expected state. All tests run in
 * one signed-in session against one server store, so what one test changes, such as a buddy added
 * or a contact removed, stays for the others. The helpers at the end turn list rows into strings,
 * so that one assertion compares one string.
 */
package app;

import app.ZenneVia.BaseObservableN;
import app.bean.ChatSearchInfo;
import app.bean.ChatUser;
import app.telvivel.bean.Chat;
import app.telvivel.bean.Contacts;
import app.telvivel.bean.ImContact;
import app.telvivel.command.Command;
import app.telvivel.netty.ChatInstructionGetBuddyService;
import app.telvivel.netty.ChatService;
import app.telvivel.netty.NettyClient;
import app.telvivel.sqlite.dao.BaseDao;
import app.ui.JDialog.UserDetailDialog;
import app.ui.componentview.UserDetailPanel;
import app.ui.jDialogNew.SearchLocalContactDialog;
import app.ui.jDialogNew.SearchNetContactDialog;
import app.ui.jPanelNew.SearchTitleJPanel;
import app.ui.widget.CircleImageView;
import org.json.JSONObject;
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
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Alice signed in through the real windows; bob and dave are raw sockets: local and network
 * contact search, the user card, adding a buddy, the buddy sync, and the deletebuddy and
 * movetoteam pushes.
 */
public class ContactsTest {

    /**
     * Raw socket peers for the ids 1002 and 1004: await reads what the server pushed to that user,
     * and send pushes commands that no screen sends.
     */
    private static Peer bob, dave;

    @BeforeClass
    public static void start() throws Exception {
        // The server comes first, because both the peers and the sign-in connect to it.
        Gui.startServer();
        bob = new Peer("1002");
        dave = new Peer("1004");
        Gui.signIn("alice", "alice123");
        // Waiting for a known contact makes sure the contacts list has been filled before any test
        // searches or reads it.
        Gui.waitContact("王五");
    }

    @AfterClass
    public static void stop() {
        // Only the peer sockets are closed here; the signed-in client stays as it is.
        bob.close();
        dave.close();
    }

    @Test
    public void localSearchFindsContactsAndGroupsAndOpensTheChat() throws Exception {
        // Clicks the first SearchField of the message tab at (5,5); Gui.window then finds the
        // local search dialog that the click opens.
        Gui.clickLater(Gui.all(Gui.messages(), SearchTitleJPanel.SearchField.class).get(0), 5, 5, 1);
        SearchLocalContactDialog dialog = Gui.window(SearchLocalContactDialog.class);
        // The results list is a private field, read by reflection; its rows are Contacts, whose
        // type and name the rows helper joins.
        @SuppressWarnings("unchecked") JList<Contacts> list = (JList<Contacts>) Gui.field(dialog, "chatList");

        // Each query hits exactly one row: 项目 only the group 项目组, and 王 only the contact 王五.
        search(dialog, "项目");
        rows(list, "[群组 项目组]");
        search(dialog, "王");
        rows(list, "[联系人 王五]");
        Point p = list.indexToLocation(0);
        // A click count of 2, five pixels inside the top-left of the first row, opens that
        // contact's chat.
        Gui.clickLater(list, p.x + 5, p.y + 5, 2);
        Gui.waitChat("王五");
        // Opening the chat must also close the search dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void netSearchAddsABuddyThatBothUsersThenHave() throws Exception {
        SearchNetContactDialog dialog = openNetSearch();
        final JList<?> list = (JList<?>) Gui.field(dialog, "chatList");
        search(dialog, "赵");
        // 赵 matches only 赵六, whose row reads as imusername, realname, then usertype/sname, as
        // netRows builds it.
        netRows(list, "[oa:1004 赵六 - oa/研发部]");
        // The card is returned only once its name label has text, so the label assertions below do
        // not read an unfilled card.
        UserDetailDialog card = hover(list, 0);
        // Name, city, company and email are joined with spaces, so one assertion checks all four
        // labels.
        assertEquals("赵六 深圳 研发部 dave@example.com", card.getContent().name.getText() + " " + card.getContent().city.getText()
                + " " + card.getContent().company.getText() + " " + card.getContent().email.getText());
        // A user who is not yet a buddy gets both buttons, 发消息 and 加好友.
        assertTrue(card.getContent().send.isVisible() && card.getContent().addbuddy.isVisible());

        Gui.click(card.getContent().addbuddy);
        // The server forwards addbuddy to 1004's socket, with form set to the requester oa:1001
        // and msgContent set to the added oa:1004.
        Map<String, String> told = dave.await("addbuddy");
        assertEquals("oa:1001 oa:1004", told.get("form") + " " + told.get("msgContent"));
        Gui.waitContact("赵六");
        List<ImContact> stored = BaseDao.getImChatDao().selectContact("oa:1004", null);
        // The new contact is stored locally under the group 我的好友.
        assertEquals("赵六 我的好友", stored.get(0).truename + " " + stored.get(0).contact_group_id);
        Gui.waitFor("the added-buddy notice", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A negative index means the conversation key is not listed yet, so the row is
                // read only for i >= 0.
                int i = Gui.conversation("oa:1001_oa:1004chat_");
                return i >= 0 && Gui.chatList().getModel().getElementAt(i).msgContent.startsWith("你已添加了赵六为好友");
            }
        });
        // The other side of the pair: 1004 asks for its own buddy list. The trailing comma in
        // oa:1001, keeps a longer id that starts the same way from matching.
        dave.send("command", "getbuddyV3");
        assertTrue(dave.await("getbuddyV3_ret").get("message").contains("oa:1001,"));

        // a blank search asks nothing: the results are cleared at once, not replaced by a search for ""
        search(dialog, "  ");
        assertEquals(0, list.getModel().getSize());
        // a search without hits clears the results of the one before
        search(dialog, "赵");
        // The search first gets a hit, so that the empty result afterwards proves the old row was
        // removed.
        netRows(list, "[oa:1004 赵六 - oa/研发部]");
        search(dialog, "无此人");
        netRows(list, "[]");
        Gui.dispose(dialog);
    }

    @Test
    public void userCardShowsOwnDataOrABuddyWithSendMessageOnly() throws Exception {
        // the own avatar: the card is filled from the sign-in data, without buttons
        Gui.click(Gui.all((JPanel) Gui.field(Gui.main, "main_leftJPanel"), CircleImageView.class).get(0));
        // card waits for the showing card whose id is "1001" and whose name label has text.
        final UserDetailDialog own = card("1001");
        assertEquals("张三 北京", own.getContent().name.getText() + " " + own.getContent().city.getText());
        assertFalse(own.getContent().send.isVisible() || own.getContent().addbuddy.isVisible());
        // The card is hidden on the event thread; card only looks at showing dialogs, so this one
        // cannot be matched again later.
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                own.setVisible(false);
            }
        });

        // a buddy found by network search: no 加好友; a card whose avatar is not cached yet still fills
        SearchNetContactDialog dialog = openNetSearch();
        JList<?> list = (JList<?>) Gui.field(dialog, "chatList");
        search(dialog, "王五");
        // 王五 is already in the contacts (start waits for him), so his card is the buddy variant.
        netRows(list, "[oa:1003 王五 - oa/市场部]");
        UserDetailDialog card = hover(list, 0);
        assertEquals("王五", card.getContent().name.getText());
        assertTrue(card.getContent().send.isVisible());
        assertFalse(card.getContent().addbuddy.isVisible());
        final UserDetailPanel content = card.getContent();
        final ChatUser uncached = new ChatUser();
        uncached.TrueName = "王五";
        uncached.CityName = "佛山";
        // The logo URL points at the stub server's own HTTP port, so the image request goes to the
        // test server.
        uncached.LogoUrl = "http://127.0.0.1:" + Gui.server.httpPort() + "/files/not_cached_yet.png";
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                content.initData(uncached);
            }
        });
        // Read right after onEdt returns, with no wait, so initData must set the city label before
        // it returns.
        assertEquals("佛山", content.city.getText());

        // 发消息 closes the search and opens the chat
        Gui.click(content.send);
        Gui.waitChat("王五");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deletebuddyPushRemovesTheContactAndTheNextOneHeadsTheList() throws Exception {
        final JList<Contacts> list = Gui.waitContact("李四");
        // head joins type, istop and name of the first row; before the push, 李四 heads the list
        // with istop 1.
        assertEquals("联系人 1 李四", head(list));
        final int size = list.getModel().getSize();
        // 1002 (李四) pushes deletebuddy addressed to oa:1001, and the client drops 1002's contact.
        bob.send("command", "deletebuddy", "sendto", "oa:1001", "msgContent", "oa:1001");
        Gui.waitFor("李四 gone from the contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compared against the size taken before the push, so exactly one row must go.
                return list.getModel().getSize() == size - 1;
            }
        });
        assertEquals(-1, Gui.contactRow(list, "李四"));
        // The new head still starts with "联系人 1 ", so a pinned contact moves up. The head itself
        // is the failure message.
        assertTrue(head(list), head(list).startsWith("联系人 1 "));
        Gui.waitFor("李四 gone from the database", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The database row is polled on its own, apart from the list.
                return BaseDao.getImChatDao().selectContact("oa:1002", null).isEmpty();
            }
        });

        // the server dropped the pair too: the buddy list that alice's next sync fetches lacks 李四
        final Chat ask = Command.getCommand("getbuddyV3").makeChat(null);
        // A one-element array, so the anonymous handler can hand the reply out.
        final Chat[] answer = new Chat[1];
        BaseObservableN.addInstructionHandler(ask, new BaseObservableN.InstructionHandler() {
            @Override
            public void startInstruction(Chat chat) {
                answer[0] = chat;
            }

            @Override
            public void endInstruction(Chat chat) {
            }
        });
        // Sent over the client's own socket, so the reply is alice's buddy list as the server now
        // holds it.
        ChatService.getInstance().sendSocketMessage(ask.getString());
        String buddies = Gui.waitFor("alice's buddy list", new Callable<String>() {
            @Override
            public String call() {
                // null keeps waitFor polling until the handler has stored the reply; then the
                // reply's message, the buddy list, is returned.
                return answer[0] == null ? null : answer[0].message;
            }
        });
        // oa:1003 must stay and oa:1002 must be gone; the list is the failure message.
        assertTrue(buddies, buddies.contains("oa:1003,") && !buddies.contains("oa:1002,"));
    }

    @Test
    public void buddySyncKeepsABuddyWithoutDetailsAndDropsOneTheServerDropped() throws Exception {
        // a new buddy that the directory does not know: stored from the buddy list alone
        synchronized (Gui.server.store) {
            // The store is shared with the server's threads, so the edit holds its monitor.
            Gui.server.store.addBuddies("oa:1001", "oa:1099", "我的好友");
        }
        // With true, this waits until oa:1099 has a local contact row.
        syncBuddies("oa:1099 stored", true);
        // the server drops the pair without telling: the next sync, with nobody new, removes it here
        synchronized (Gui.server.store) {
            Gui.server.store.buddyMap("oa:1001").remove("oa:1099");
            // Both directions of the pair are removed, so neither buddy map lists the other.
            Gui.server.store.buddyMap("oa:1099").remove("oa:1001");
        }
        syncBuddies("oa:1099 removed", false);
    }

    @Test
    public void movetoteamPushShowsTheBlacklistNotice() throws Exception {
        // 1002 pushes movetoteam naming the 黑名单 team in message; the client turns it into a notice
        // in its conversation with 1002.
        bob.send("command", "movetoteam", "sendto", "oa:1001", "msgContent", "oa:1001", "message", "黑名单,1");
        // Conversation key: own imusername, an underscore, the peer's imusername, then "chat_".
        final String key = "oa:1001_oa:1002chat_";
        Gui.waitPreview(key, "李四已将您加入黑名单。");
        List<Chat> stored = BaseDao.getChatDao().getChatList(key, 1);
        // The last entry of the list for the key is the one checked: it keeps the movetoteam
        // command with the readable notice as its message.
        Chat last = stored.get(stored.size() - 1);
        assertEquals("movetoteam 李四已将您加入黑名单。", last.command + " " + last.message);

        // opened, the conversation shows it as a centred notice
        Gui.tab("message");
        Gui.selectConversation(key);
        Gui.transcriptShows("李四已将您加入黑名单。");

        // alice's own blacklisting of carol, done on another device, comes back addressed to herself
        NettyClient.Handler socket = (NettyClient.Handler) Gui.field(Gui.field(ChatService.getInstance(), "nettyClient"), "myHandler");
        // Both form and sendto are oa:1001, msgContent names oa:1003, and each frame gets a fresh
        // random messagekey.
        socket.onMessage(new JSONObject().put("command", "movetoteam").put("messagekey", UUID.randomUUID().toString())
                .put("form", "oa:1001").put("sendto", "oa:1001").put("msgContent", "oa:1003").put("message", "黑名单,1").toString());
        // The raw message "黑名单,1" is kept in the conversation with oa:1003, the user named in
        // msgContent, not in one with the sender.
        Gui.waitStored("oa:1001_oa:1003chat_", "黑名单,1", null);
    }

    // ------------------------------------------------------------------ helpers

    private static String head(JList<Contacts> list) {
        // Reads only the first row, so the list must not be empty.
        Contacts c = list.getModel().getElementAt(0);
        return c.type + " " + c.istop + " " + c.name;
    }

    /** The buddy sync that the socket's connect starts, until oa:1099 is stored or not. */
    private static void syncBuddies(String what, final boolean stored) throws Exception {
        // Each call starts a new sync service; nothing here waits for an earlier one.
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                new ChatInstructionGetBuddyService().start();
            }
        });
        Gui.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isEmpty() != stored: with stored true this holds once a row exists, and with
                // stored false once none does.
                return BaseDao.getImChatDao().selectContact("oa:1099", null).isEmpty() != stored;
            }
        });
    }

    /** The "+" beside the search field of the message tab. */
    private static SearchNetContactDialog openNetSearch() throws Exception {
        // The first SearchTitleJPanel of the message tab. Its component at index 1 is taken to be
        // the "+" button, so a reordered layout would click something else.
        SearchTitleJPanel title = Gui.all(Gui.messages(), SearchTitleJPanel.class).get(0);
        Gui.clickLater(title.getComponent(1), 5, 5, 1);
        return Gui.window(SearchNetContactDialog.class);
    }

    /** Types into the dialog's search field and presses Enter. */
    private static void search(Window dialog, final String text) throws Exception {
        // The first JTextField in the dialog is its search field.
        final JTextField edit = Gui.all(dialog, JTextField.class).get(0);
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                // The text is set on the event thread, and Enter then goes through the field's own
                // key handling, which starts the search.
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
                // Rebuilt on every poll, because the model changes while the answer arrives.
                // List.toString gives the bracketed form, e.g. "[群组 项目组]".
                List<String> l = new ArrayList<String>();
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    l.add(list.getModel().getElementAt(i).type + " " + list.getModel().getElementAt(i).name);
                }
                return expected.equals(l.toString());
            }
        });
    }

    /** Waits until the network search results read "[imusername realname - usertype/sname, …]". */
    private static void netRows(final JList<?> list, final String expected) throws Exception {
        Gui.waitFor("the results " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> l = new ArrayList<String>();
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    // The network list is untyped, so each row is cast to ChatSearchInfoUser.
                    ChatSearchInfo.ChatSearchInfoUser u = (ChatSearchInfo.ChatSearchInfoUser) list.getModel().getElementAt(i);
                    l.add(u.imusername + " " + u.realname + " - " + u.usertype + "/" + u.sname);
                }
                return expected.equals(l.toString());
            }
        });
    }

    /** The mouse moved onto the row: the card that it opens, once it is filled. */
    private static UserDetailDialog hover(final JList<?> list, int row) throws Exception {
        // indexToLocation gives the row's top-left corner; 20 px in along each axis lands inside
        // the row.
        final Point p = list.indexToLocation(row);
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                // A MOUSE_MOVED event with no modifiers and a click count of 0 is dispatched
                // straight to the list, as a hover would be.
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, p.x + 20, p.y + 20, 0, false));
            }
        });
        // The card is looked up by the row's username field, not by its imusername.
        return card(((ChatSearchInfo.ChatSearchInfoUser) list.getModel().getElementAt(row)).username);
    }

    /** The showing card for this id, once its worker filled it. */
    private static UserDetailDialog card(final String id) throws Exception {
        return Gui.waitFor("the card of " + id, new Callable<UserDetailDialog>() {
            @Override
            public UserDetailDialog call() {
                for (UserDetailDialog d : Gui.showingAll(UserDetailDialog.class)) {
                    String name = d.getContent().name.getText();
                    // Both conditions are needed: the id picks the right card, and the non-empty
                    // name shows that its worker has filled it.
                    if (id.equals(d.getId()) && name != null && !name.isEmpty()) {
                        return d;
                    }
                }
                // null keeps waitFor polling.
                return null;
            }
        });
    }
}
