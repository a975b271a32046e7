/*
 * End-to-end tests of one signed-in client: a test server, alice signed in through the real
 * windows, and bob and carol as raw-socket peers, all started once for the class and shared by
 * every test. Each test drives Swing through Gui, makes a peer send or await a message, and then
 * checks both what the windows show and what the local database stored. Because delivery, sync and
 * storage are asynchronous, checks poll through Gui.waitFor, whose callable returns null or false
 * until the state appears and whose non-null result is handed back to the test. Tests share the
 * database, the chat list and the open conversation, so those that add rows or leave text in the
 * editor clean up after themselves.
 */
package app;

import app.ZenneVia.BaseObservableN;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.Contacts;
import app.telvivel.bean.ImChatGroup;
import app.telvivel.bean.ImContact;
import app.telvivel.command.Command;
import app.telvivel.command.basechatitem.BaseChatItemView;
import app.telvivel.command.basechatitem.ChatItemLeftViewChat;
import app.telvivel.command.basechatitem.ChatItemRightViewChat;
import app.telvivel.netty.ChatService;
import app.telvivel.netty.SyncChatHistoryMessage;
import app.telvivel.sqlite.dao.BaseDao;
import app.ui.JPopup.EditAndSendFormJPopup;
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
import java.util.ArrayList;
import java.util.HashMap;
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
 * (Peer): contacts and history sync, conversations, text, emoji, link cards, group @-mentions,
 * unread dots, the message commands the client does not show and the requests' timeouts.
 */
public class ChatTest {

    /**
     * Conversation keys as the client stores them: own user, underscore, the other party, then
     * "chat_" (alice oa:1001 with bob oa:1002).
     */
    private static final String ALICE_BOB = "oa:1001_oa:1002chat_";
    private static final String ALICE_CAROL = "oa:1001_oa:1003chat_";
    /**
     * The group conversation uses the same form with the group id G1001 in place of a user.
     */
    private static final String ALICE_GROUP = "oa:1001_G1001chat_";

    /**
     * Raw-socket peers opened before alice signs in and closed after the last test.
     */
    private static Peer bob, carol;

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
        bob = new Peer("1002");
        carol = new Peer("1003");
        // alice is not signed in yet: the server keeps this for her
        carol.send("command", "chat", "sendto", "oa:1001", "message", "你在吗");
        // Signing in after carol's send means her message must arrive as an offline message during
        // sign-in.
        Gui.signIn("alice", "alice123");
    }

    @AfterClass
    public static void stop() {
        bob.close();
        carol.close();
    }

    @Test
    public void signInSyncsBuddiesAndTheGroupIntoTheContactsTab() throws Exception {
        // The callable returns the list only once exactly two buddies are stored, so waitFor keeps
        // polling until the contact sync has finished.
        List<ImContact> buddies = Gui.waitFor("the buddies in ImChatDao", new Callable<List<ImContact>>() {
            @Override
            public List<ImContact> call() {
                // Empty filters select every stored contact.
                List<ImContact> l = BaseDao.getImChatDao().selectContact("", "");
                return l.size() == 2 ? l : null;
            }
        });
        Set<String> names = new HashSet<String>();
        for (ImContact c : buddies) {
            // Joined into strings in a set so the check does not depend on the order the DAO
            // returns.
            names.add(c.imusername + " " + c.truename + " " + c.city);
        }
        // The set's contents go into the failure message so a mismatch shows what was stored.
        assertTrue(names.toString(), names.contains("oa:1002 李四 上海") && names.contains("oa:1003 王五 广州"));
        List<ImChatGroup> groups = BaseDao.getImChatDao().getListChatGroup("", "");
        assertEquals(1, groups.size());
        // the notify state that the group list gave survives the group's info
        assertEquals("G1001 项目组 3 1", groups.get(0).serverid + " " + groups.get(0).name + " " + groups.get(0).count + " " + groups.get(0).notifyState);

        final JList<Contacts> list = Gui.contacts("项目组");
        List<String> rows = Gui.waitFor("all three rows", new Callable<List<String>>() {
            @Override
            public List<String> call() {
                List<String> l = new ArrayList<String>();
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    Contacts c = list.getModel().getElementAt(i);
                    // type plus istop plus name: "联系人1 李四" is a contact marked top, "群组1 项目组" the
                    // group.
                    l.add(c.type + c.istop + " " + c.name);
                }
                return l.size() == 3 ? l : null;
            }
        });
        // Expected order: the top contact, the other contact, then the group.
        assertEquals("[联系人1 李四, 联系人0 王五, 群组1 项目组]", rows.toString());

        // a person's page (the group's page is GroupTest's)
        Gui.select(list, "李四");
        // The page's labels must show bob's name, city, department and email together before the
        // test ends.
        Gui.waitFor("李四's page", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String page = Gui.labels(Gui.contactPage()).toString();
                return page.contains("李四") && page.contains("上海") && page.contains("产品部") && page.contains("bob@example.com");
            }
        });
    }

    @Test
    public void offlineMessageArrivesAtSignInAndItsUnreadDotClearsOnSelection() throws Exception {
        final JList<ChatList> list = Gui.chatList();
        // Returns the row index once carol's conversation is in the list with newcount "1";
        // conversation gives a negative index while it is absent.
        final int row = Gui.waitFor("carol's offline message in the list", new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                int i = Gui.conversation(ALICE_CAROL);
                return i >= 0 && "1".equals(list.getModel().getElementAt(i).newcount) ? i : null;
            }
        });
        assertEquals("你在吗", list.getModel().getElementAt(row).msgContent);
        // The dot is checked as the list renderer would draw it, not just from the model value.
        assertTrue(dotShown(list, row));
        assertEquals("1", Gui.dbRow(ALICE_CAROL).newcount);

        Gui.selectConversation(ALICE_CAROL);
        // The dot must be gone right after selection, without waiting; the database count is
        // updated later, hence the wait below.
        assertFalse(dotShown(list, Gui.conversation(ALICE_CAROL)));
        Gui.waitFor("newcount 0 in the database", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "0".equals(Gui.dbRow(ALICE_CAROL).newcount);
            }
        });
        // A left-side bubble is an incoming message, so carol's text must be drawn in the opened
        // conversation.
        Gui.bubble(ChatItemLeftViewChat.class, "你在吗");
    }

    @Test
    public void chatOpenedFromAContactSendsAndReceivesText() throws Exception {
        Gui.openChat("李四");
        Gui.type("下午三点开会");
        Gui.click(Gui.all(Gui.chatPanel(), SendButton.class).get(0));
        // Waits until bob receives a "chat" command carrying this text.
        Map<String, String> got = bob.await("chat", "下午三点开会");
        // The sender's im name, the addressee, and alice's nickname 张三 as received by bob.
        assertEquals("oa:1001 oa:1002 张三", got.get("form") + " " + got.get("sendto") + " " + got.get("nickname"));
        Gui.bubble(ChatItemRightViewChat.class, "下午三点开会");
        // The sent message is stored with "0" and bob's reply below with "1".
        Gui.waitStored(ALICE_BOB, "下午三点开会", "0");

        bob.send("command", "chat", "sendto", "oa:1001", "message", "好的 收到");
        Gui.bubble(ChatItemLeftViewChat.class, "好的 收到");
        Gui.waitStored(ALICE_BOB, "好的 收到", "1");
    }

    @Test
    public void editorSendsOnEnterOnlyAndKeepsToTheLengthLimit() throws Exception {
        Gui.openChat("李四");
        final JTextPane edit = Gui.edit();
        // blank: nothing goes out; Shift+Enter: a line break, no send; Enter: send
        Gui.type("   ");
        // Enter on blank text sends nothing and leaves the spaces in the editor.
        Gui.type("\n");
        assertEquals("   ", edit.getText());
        clear(edit);
        Gui.type("第一行");
        // Shift+Enter inserts a line break instead of sending.
        Gui.key(edit, KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK);
        Gui.type("第二行");
        assertEquals("第一行\n第二行", edit.getText());
        Gui.type("\n");
        // Enter sends both lines as one message and empties the editor.
        assertEquals("第一行\n第二行", bob.await("chat").get("message"));
        assertEquals("", edit.getText());

        // at most 400 characters: a longer insert is refused with a toast
        StringBuilder s = new StringBuilder();
        // 399 characters, then "yz" would make 401: the whole insert is refused, not cut, so the
        // length stays 399, and a single "y" reaching exactly 400 is accepted.
        for (int i = 0; i < 399; i++) {
            s.append('x');
        }
        Gui.type(s.toString());
        Gui.type("yz");
        assertEquals(399, edit.getText().length());
        Gui.waitShows("输入字符超过限制：400");
        Gui.type("y");
        assertEquals(400, edit.getText().length());
        clear(edit);
    }

    @Test
    public void emojiFromThePopupGoesOutAsItsWordAndComesBackAsAnIcon() throws Exception {
        Gui.openChat("李四");
        final JTextPane edit = Gui.edit();
        // The fifth icon inserts the word "[5]"; the asserts here and with index 0 ("[1]") show
        // the word number is the index plus one.
        pickEmoji(4);
        assertEquals("[5]", edit.getText());
        // The inserted word carries an EmojiIcon attribute at offset 0, so it is drawn as an icon.
        assertTrue(StyleConstants.getIcon(edit.getStyledDocument().getCharacterElement(0).getAttributes()) instanceof EmojiIcon);
        // deleting its "]" removes the whole emoji; a typed "[ab]" loses only the "]"
        remove(edit, 2);
        assertEquals("", edit.getText());
        Gui.type("[ab]");
        remove(edit, 3);
        assertEquals("[ab", edit.getText());
        clear(edit);

        Gui.type("好");
        pickEmoji(0);
        Gui.type("\n");
        // The emoji leaves as its word, so bob gets the plain text "好[1]".
        bob.await("chat", "好[1]");

        bob.send("command", "chat", "sendto", "oa:1001", "message", "哈哈[2]!");
        BaseChatItemView v = Gui.bubble(ChatItemLeftViewChat.class, "哈哈[2]!");
        // The received bubble's text has a space inserted after the emoji word, before "!".
        assertEquals("哈哈[2] !", v.textPane.getText());
        StyledDocument doc = v.textPane.getStyledDocument();
        int at = v.textPane.getText().indexOf("[2]");
        assertTrue(StyleConstants.getIcon(doc.getCharacterElement(at).getAttributes()) instanceof EmojiIcon);
        // Offset 0 is plain text and carries no icon.
        assertNull(StyleConstants.getIcon(doc.getCharacterElement(0).getAttributes()));
    }

    @Test
    public void urlOnlyTextGoesOutWithItsLinkCard() throws Exception {
        Gui.openChat("李四");
        // Page and picture URLs are built from the test server's base address in the app.server
        // property.
        String base = System.getProperty("app.server");
        String page = base + "/page/demo.html";
        Gui.type(page);
        Gui.type("\n");
        Map<String, String> got = bob.await("chat", page);
        // The link card travels as JSON in msgContent with title, pic and desc.
        JSONObject card = new JSONObject(got.get("msgContent"));
        assertEquals("演示页面 Demo page", card.getString("title"));
        assertEquals(base + "/files/demo.png", card.getString("pic"));
        assertTrue(card.getString("desc").startsWith("这是替身服务器"));
        // the own bubble draws the card: title, picture and description
        final BaseChatItemView v = Gui.bubble(ChatItemRightViewChat.class, page);
        Gui.waitFor("the card's title and picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                StyledDocument doc = v.textPane.getStyledDocument();
                String text = v.textPane.getText();
                // The card picture sits in the document at the text "icon", after the title, and
                // that position must carry an icon attribute.
                int icon = text.indexOf("icon");
                return text.startsWith("演示页面 Demo page\n") && icon > 0
                        && StyleConstants.getIcon(doc.getCharacterElement(icon).getAttributes()) != null;
            }
        });
        // The chat list previews a card message as "[链接]" instead of the URL.
        assertEquals("[链接]", Gui.chatList().getModel().getElementAt(Gui.conversation(ALICE_BOB)).msgContent);

        // a page the server cannot read: the URL goes out as plain text, shown as a link
        String missing = base + "/page/missing.html";
        Gui.type(missing);
        Gui.type("\n");
        // Typed right after sending, while the client is still reading the page.
        Gui.type("接着打的字");
        got = bob.await("chat", missing);
        // With no readable page, no card is attached: msgContent is absent or empty.
        assertTrue(got.get("msgContent") == null || got.get("msgContent").isEmpty());
        BaseChatItemView plain = Gui.bubble(ChatItemRightViewChat.class, missing);
        // The URL is drawn as a label inside the bubble's text pane, that is, as a link.
        assertTrue(Gui.labels(plain.textPane).contains(missing));
        // what was typed while the page was read stays in the editor
        assertEquals("接着打的字", Gui.edit().getText());
        clear(Gui.edit());
    }

    @Test
    public void groupChatMentionPicksAMemberAndFlagsThePreview() throws Exception {
        Gui.openChat("项目组");
        // Opening the group makes its id the current conversation's houseid.
        assertEquals("G1001", Gui.current().houseid);
        JTextPane edit = Gui.edit();
        EditAndSendFormJPopup pop = Gui.mentionPopup("王五");
        // alice owns the group, so 所有人 is offered; she is not offered herself
        assertEquals("[所有人, 李四, 王五]", Gui.labels(pop).toString());
        for (JLabel l : Gui.all(pop, JLabel.class)) {
            if ("李四".equals(l.getText())) {
                Gui.click(l);
            }
        }
        // Picking a member closes the popup and inserts "@李四" without a trailing space, hence the
        // leading space typed next.
        assertFalse(pop.isVisible());
        Gui.type(" 请看一下");
        assertEquals("@李四 请看一下", edit.getText());
        Gui.click(Gui.all(Gui.chatPanel(), SendButton.class).get(0));
        // Both members receive the group message, and msgContent's atlist names only bob's im
        // name, each entry followed by a comma.
        for (Peer p : new Peer[]{bob, carol}) {
            Map<String, String> got = p.await("group_chat", "@李四 请看一下");
            assertEquals("G1001 项目组 {\"atlist\":\"oa:1002,\"}", got.get("houseid") + " " + got.get("housetitle") + " " + got.get("msgContent"));
        }
        Gui.waitFor("the sent message stored as the group's preview", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The group preview is stored as the sender's nickname, a colon and the text.
                ChatList row = Gui.dbRow(ALICE_GROUP);
                return row != null && "张三: @李四 请看一下".equals(row.msgContent);
            }
        });

        // a member's message naming alice is flagged; one naming someone else is not
        bob.send("command", "group_chat", "houseid", "G1001", "message", "@张三 好", "msgContent", "{\"atlist\":\"oa:1001,\"}");
        // An atlist naming alice's oa:1001 prefixes the preview with a red "[有人@我]" in HTML.
        Gui.waitPreview(ALICE_GROUP, "<html><font color=\"red\">[有人@我]</font>李四: @张三 好</html>");
        carol.send("command", "group_chat", "houseid", "G1001", "message", "@李四 在", "msgContent", "{\"atlist\":\"oa:1002,\"}");
        // carol's atlist names only bob, so the newer preview is plain and replaces the flagged
        // one.
        Gui.waitPreview(ALICE_GROUP, "王五: @李四 在");
        Gui.bubble(ChatItemLeftViewChat.class, "@李四 在");
    }

    @Test
    public void unknownCommandsShowAsUnsupportedAndIgnoredOnesLeaveNoTrace() throws Exception {
        bob.send("command", "notice", "sendto", "oa:1001", "message", "公告一");
        bob.send("command", "video", "sendto", "oa:1001", "message", "http://127.0.0.1/v.mp4");
        // One of the two commands must leave the unsupported-type placeholder in bob's
        // conversation.
        Gui.waitStored(ALICE_BOB, "不支持该消息类型，请登陆APP查看", "1");
        List<Chat> rows = BaseDao.getChatDao().getChatList(ALICE_BOB, 1);
        // No stored row may hold either message's own text.
        for (Chat c : rows) {
            assertFalse(c.message, c.message.contains("公告一") || c.message.contains("v.mp4"));
        }
        // The newest row, the placeholder, is stored with the command "chat".
        assertEquals("chat", rows.get(rows.size() - 1).command);
    }

    @Test
    public void historySyncNamesEachUnnamedConversationByItsOwnUser() throws Exception {
        // two conversations stored without a name; the directory knows dave, not the newer oa:1099
        for (String im : new String[]{"oa:1004", "oa:1099"}) {
            // Rows inserted with no showname, for the sync to fill in.
            ChatList row = new ChatList();
            row.imusername = "oa:1001";
            row.user_key = "oa:1001_" + im + "chat_";
            row.tousername = im;
            BaseDao.getChatDao().insertToIM(row);
        }
        // A fresh SyncChatHistoryMessage runs the history sync directly, without signing in again.
        new SyncChatHistoryMessage().start();
        Gui.waitFor("dave's conversation named", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "赵六".equals(Gui.dbRow("oa:1001_oa:1004chat_").showname);
            }
        });
        // The directory does not know oa:1099, so its name stays the empty string.
        assertEquals("", Gui.dbRow("oa:1001_oa:1099chat_").showname);
        // Both rows are removed so other tests see the database without them.
        BaseDao.getChatDao().deleteUserChat("oa:1001_oa:1004chat_");
        BaseDao.getChatDao().deleteUserChat("oa:1001_oa:1099chat_");
    }

    @Test
    public void answeredRequestsEndTheirTimeoutThreads() throws Exception {
        Gui.waitContact("王五"); // the socket is up
        // one request answered by its messagekey, one by its command
        final Chat buddies = Command.getCommand("getbuddyV3").makeChat(null);
        HashMap<String, String> page = new HashMap<String, String>();
        page.put("msgContent", "G1001");
        page.put("message", "20,1");
        final Chat members = Command.getCommand("getgroupuserlistpaging").makeChat(page);
        final String[] answers = new String[2];
        // Threads are sampled before the handlers are added, so any new "Timer-" thread afterwards
        // belongs to these two registrations.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The first handler is keyed by the Chat itself, the second by its command string.
        BaseObservableN.addInstructionHandler(buddies, new BaseObservableN.InstructionHandler() {
            @Override
            public void startInstruction(Chat chat) {
                answers[0] = chat.message;
            }

            @Override
            public void endInstruction(Chat chat) {
            }
        });
        BaseObservableN.addTeShuInstructionHandler(members.command, new BaseObservableN.TeShuInstructionHandler() {
            @Override
            public void startInstruction(String json) {
                answers[1] = json;
            }

            @Override
            public void endInstruction(String json) {
            }
        });
        List<Thread> timers = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-") && !before.contains(t)) {
                timers.add(t);
            }
        }
        // Each registration must have started exactly one timer thread.
        assertEquals(2, timers.size());
        ChatService.getInstance().sendSocketMessage(buddies.getString());
        ChatService.getInstance().sendSocketMessage(members.getString());
        // Each handler stores its answer on arrival; both must arrive.
        Gui.waitFor("both answers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers[0] != null && answers[1] != null;
            }
        });
        for (Thread t : timers) {
            // Each timer thread must end within 3 s of the answers, well before its own 10 s
            // timeout would.
            t.join(3000);
            assertFalse(t.getName() + " still waits for its 10 s timeout", t.isAlive());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static void clear(final JTextPane edit) throws Exception {
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                // Runs on the event thread through Gui.onEdt, like every other change to the
                // editor.
                edit.setText("");
            }
        });
    }

    /** Backspace on the character at offset. */
    private static void remove(final JTextPane edit, final int offset) throws Exception {
        Gui.onEdt(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Removes one character; the editor's own handling decides whether more goes with
                // it, as with an emoji.
                edit.getDocument().remove(offset, 1);
                return null;
            }
        });
    }

    /** The emoji button, then the i-th emoji of its popup. */
    private static void pickEmoji(int i) throws Exception {
        // The send bar is read from the chat panel's field through Gui.field; its second component
        // is the emoji button.
        JPanel bar = (JPanel) Gui.field(Gui.chatPanel(), "sendAndEditJPanel");
        Gui.click(bar.getComponent(1));
        // Waits for the emoji popup to show, then clicks its i-th icon.
        Gui.click(Gui.waitShowing(EmojiPanel.class).getIcons()[i]);
    }

    /** Whether the row as the list's renderer draws it carries the unread dot. */
    private static boolean dotShown(final JList<ChatList> list, final int row) throws Exception {
        return Gui.onEdt(new Callable<Boolean>() {
            @Override
            @SuppressWarnings("unchecked")
            public Boolean call() {
                // Asks the renderer for the component it would paint for this row, with the row's
                // real selection and no focus.
                Component c = ((ListCellRenderer<ChatList>) list.getCellRenderer()).getListCellRendererComponent(
                        list, list.getModel().getElementAt(row), row, list.isSelectedIndex(row), false);
                // The unread dot is the first CircleImageView's new-message flag.
                return Gui.all(c, CircleImageView.class).get(0).isNewMsg();
            }
        });
    }
}
