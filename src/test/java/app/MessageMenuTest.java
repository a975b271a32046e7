/*
 * Drives the signed-in client through its real Swing windows while bob and carol act as raw
 * WebSocket peers, and checks the message bubble's context menu and the 聊天记录 pane. The class setup
 * starts the server, connects both peers, signs alice in and opens the chat with 李四, so every test
 * runs in that shared open conversation. Each test types or receives a message, finds its bubble
 * through Gui, opens the menu and clicks an entry. It then asserts on what the peers receive, what
 * the pane shows and what the local database holds, read back by dbMessage. Menu clicks are posted
 * and then polled until the menu hides, and history pages are read only once the pane's worker has
 * finished.
 */
package app;

import app.telvivel.bean.Chat;
import app.telvivel.bean.Contacts;
import app.telvivel.command.baseHistoryMessageItemView.BaseHistoryMessageItemView;
import app.telvivel.command.basechatitem.BaseChatItemView;
import app.telvivel.command.basechatitem.ChatItemLeftViewChat;
import app.telvivel.command.basechatitem.ChatItemRightViewChat;
import app.telvivel.sqlite.dao.BaseDao;
import app.ui.JDialog.ZhuanFaDialog;
import app.ui.ViewConstant;
import app.ui.jPanelNew.MessageHistory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.*;
import javax.swing.text.StyleConstants;
import java.awt.*;
import java.awt.datatransfer.DataFlavor;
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

    /**
     * Conversation keys for alice's rows in the local database and the conversation list: alice's
     * id, then the peer's id or the group id, then the chat suffix. dbMessage, waitPreview and
     * waitStored all look rows up by these keys.
     */
    private static final String ALICE_BOB = "oa:1001_oa:1002chat_";
    private static final String ALICE_CAROL = "oa:1001_oa:1003chat_";
    private static final String ALICE_GROUP = "oa:1001_G1001chat_";

    /**
     * Connected once in start and closed in stop, so every test shares the same two sockets.
     */
    private static Peer bob, carol;

    /**
     * The order is required: the peers can only connect once the server is up, and openChat needs
     * alice signed in. The 李四 conversation opened here is bob's chat, and every test works inside
     * it.
     */
    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
        bob = new Peer("1002");
        carol = new Peer("1003");
        Gui.signIn("alice", "alice123");
        Gui.openChat("李四");
    }

    /**
     * Only the peers' sockets are closed here; the server and the client windows are left as they
     * are.
     */
    @AfterClass
    public static void stop() {
        bob.close();
        carol.close();
    }

    @Test
    public void copyPutsTheTextOnTheClipboardAndRecallIsOfferedOnlyOnOwnMessages() throws Exception {
        send("周五下午开会");
        bob.send("command", "chat", "sendto", "oa:1001", "message", "收到");
        BaseChatItemView mine = Gui.bubble("周五下午开会");
        BaseChatItemView theirs = Gui.bubble("收到");

        // The menus are compared through their toString, so both the entries and their order must
        // match exactly.
        assertEquals("[复制, 撤回, 转发, 删除]", Gui.menuOf(mine).toString());
        // clickItem returns only after the menu has hidden, so the copy action has run before the
        // clipboard is read.
        clickItem("复制");
        assertEquals("周五下午开会", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        // bob's bubble offers no 撤回. No entry is clicked on this menu, so closeMenu hides it
        // directly.
        assertEquals("[复制, 转发, 删除]", Gui.menuOf(theirs).toString());
        closeMenu();
    }

    @Test
    public void recallReplacesTheMessageWithTheNoticeOnBothSides() throws Exception {
        // alice recalls hers: bob is told, alice's bubble, row and preview become the notice
        send("发错了");
        // The messagekey is taken before the recall so that bob's frame and the database row can
        // be matched to this exact message.
        String mk = Gui.bubble("发错了").mChat.messagekey;
        Gui.menuOf(Gui.bubble("发错了"));
        clickItem("撤回");
        Map<String, String> got = bob.await("chat_recall");
        // The recall frame names alice as form and carries "1," followed by the key as its
        // message; Peer.await has already URL-decoded both values.
        assertEquals("oa:1001 1," + mk, got.get("form") + " " + got.get("message"));
        Gui.transcriptShows("你撤回了一条消息");
        assertEquals("你撤回了一条消息", dbMessage(ALICE_BOB, mk));
        Gui.waitPreview(ALICE_BOB, "你撤回了一条消息");

        // bob recalls his: alice shows it with his name
        String bobMk = bob.send("command", "chat", "sendto", "oa:1001", "message", "刚才那条不算");
        Gui.bubble("刚才那条不算");
        bob.send("command", "chat_recall", "sendto", "oa:1001", "message", bobMk);
        Gui.transcriptShows("李四 撤回了一条消息");
        assertEquals("李四 撤回了一条消息", dbMessage(ALICE_BOB, bobMk));
    }

    @Test
    public void recallPastTwoMinutesIsRefusedByTheClientAndByTheServerAnswer() throws Exception {
        // the client itself: a message older than two minutes has no 撤回
        send("三分钟前的消息");
        BaseChatItemView old = Gui.bubble("三分钟前的消息");
        // Only the client's copy is aged here, by rewriting its messagetime three minutes back in
        // the yyyy-MM-dd HH:mm:ss form. The menu then drops 撤回.
        old.mChat.messagetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3 * 60 * 1000));
        assertEquals("[复制, 转发, 删除]", Gui.menuOf(old).toString());
        closeMenu();

        // the menu was opened in time, but the message aged before the click: the server says 0
        send("等太久了");
        final BaseChatItemView late = Gui.bubble("等太久了");
        assertTrue(Gui.menuOf(late).contains("撤回"));
        // This time only the server's stored copy is aged, under the store's lock, so the client
        // still offers 撤回 and the server refuses it. The text must then stay unchanged both in the
        // database row and in the bubble's Chat.
        synchronized (Gui.server.store) {
            Gui.server.store.messageByKey(late.mChat.messagekey).ts -= 3 * 60 * 1000;
        }
        clickItem("撤回");
        Gui.waitShows("发送超过2分钟，消息不能被撤回");
        // Dismisses the refusal dialog so that later tests do not find it open.
        Gui.closeOptionPane();
        assertEquals("等太久了", dbMessage(ALICE_BOB, late.mChat.messagekey));
        assertEquals("等太久了", late.mChat.message);
    }

    @Test
    public void forwardGoesToARecentConversationOrASearchedContactButNotTheToDoNotices() throws Exception {
        // A to-do notice and a group message first put the 系统通知 and 项目组 conversations into the
        // recent list. The dialog can then be checked to list the group and 李四 but not the
        // notices.
        bob.send("command", "daibantixing", "purpose", "tixing", "sendto", "oa:1001", "message", "请审批报销单");
        bob.send("command", "group_chat", "houseid", "G1001", "message", "项目周报");
        Gui.waitPreview("oa:1001_daibantixing_tixing", "待办提醒");
        Gui.waitPreview(ALICE_GROUP, "李四: 项目周报");
        send("转给大家看看");

        // to the recent group conversation
        ZhuanFaDialog dialog = forwardDialog(Gui.bubble("转给大家看看"));
        List<String> recent = names(dialog);
        assertFalse(recent.toString(), recent.contains("系统通知"));
        assertTrue(recent.toString(), recent.contains("项目组") && recent.contains("李四"));
        pick(dialog, "项目组");
        // carol is a member of G1001, so she receives the group frame; the two-argument await
        // skips any earlier group frames with other text.
        Map<String, String> inGroup = carol.await("group_chat", "转给大家看看");
        assertEquals("oa:1001 G1001", inGroup.get("form") + " " + inGroup.get("houseid"));
        Gui.waitStored(ALICE_GROUP, "转给大家看看", "0");

        // to a contact found by the dialog's search
        dialog = forwardDialog(Gui.bubble("转给大家看看"));
        // The search field is reached by its field name searchFeild and set on the EDT; names then
        // reads the filtered model, which must hold only 王五.
        final JTextField search = (JTextField) Gui.field(dialog, "searchFeild");
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                search.setText("王五");
            }
        });
        assertEquals("[王五]", names(dialog).toString());
        pick(dialog, "王五");
        // A forward to a contact goes out as a plain chat frame with sendto set to carol's id.
        Map<String, String> toCarol = carol.await("chat");
        assertEquals("oa:1003 转给大家看看", toCarol.get("sendto") + " " + toCarol.get("message"));
        Gui.waitStored(ALICE_CAROL, "转给大家看看", "0");
        Gui.waitPreview(ALICE_CAROL, "转给大家看看");
    }

    @Test
    public void deleteRemovesTheBubbleTheRowAndThePreview() throws Exception {
        send("这条要删掉");
        final BaseChatItemView v = Gui.bubble("这条要删掉");
        final String mk = v.mChat.messagekey;
        Gui.menuOf(v);
        clickItem("删除");
        Gui.waitFor("the bubble gone", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Gui.findBubble(BaseChatItemView.class, "这条要删掉") == null;
            }
        });
        Gui.waitFor("the row gone from the database", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The conversation row itself stays, but its msgContent preview becomes empty,
                // while the message row is gone.
                return dbMessage(ALICE_BOB, mk) == null && "".equals(Gui.dbRow(ALICE_BOB).msgContent);
            }
        });
    }

    @Test
    public void historyPaneWidensTheWindowAndPagesBackAndForth() throws Exception {
        // 25 messages span two pages of 20. The latest page holds 记录6 to 记录25, and the older page
        // ends at 记录5 and reaches back past 记录1 into whatever earlier messages the chat holds.
        for (int i = 1; i <= 25; i++) {
            bob.send("command", "chat", "sendto", "oa:1001", "message", "记录" + i);
        }
        // Waiting for the last bubble makes sure all 25 messages arrived before the pane is
        // opened.
        Gui.bubble("记录25");
        final int width = Gui.main.getWidth();
        JLabel label = historyLabel();
        Gui.click(label);
        final MessageHistory history = (MessageHistory) Gui.field(Gui.chatPanel(), "messageHistory");
        assertNotNull(history);
        // Opening the pane widens the main window by SIZE_MAIN_WINDOW_ADD_WIDTH, and the second
        // click at the end restores the recorded width.
        assertEquals(width + ViewConstant.SIZE_MAIN_WINDOW_ADD_WIDTH, Gui.main.getWidth());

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
        // A null last accepts any finished page. The newer page must then show 记录5 directly
        // followed by 记录6, so it starts just after the oldest message shown before.
        page = page(history, null);
        int five = page.indexOf("记录5");
        assertTrue(page.toString(), five >= 0 && "记录6".equals(page.get(five + 1)));

        // a second click closes the pane and the window narrows
        Gui.click(label);
        assertEquals(width, Gui.main.getWidth());
        assertEquals(null, Gui.field(Gui.chatPanel(), "messageHistory"));
        assertFalse(history.isVisible());
    }

    @Test
    public void linkCardWithoutAPictureShowsItsTitleAndDescriptionInBothBubblesAndTheHistory() throws Exception {
        // The URL points at a page on the test server, and msgContent carries JSON with title and
        // desc. The card must render them as the title, a newline and the description.
        String url = System.getProperty("app.server") + "/page/nopic.html";
        bob.send("command", "chat", "sendto", "oa:1001", "message", url, "msgContent", "{\"title\":\"无图标题\",\"desc\":\"无图描述\"}");
        waitCard(Gui.bubble(ChatItemLeftViewChat.class, url));
        // forwarded back to bob, it is alice's own card
        pick(forwardDialog(Gui.bubble(ChatItemLeftViewChat.class, url)), "李四");
        waitCard(Gui.bubble(ChatItemRightViewChat.class, url));

        JLabel label = historyLabel();
        Gui.click(label);
        List<String> page = page((MessageHistory) Gui.field(Gui.chatPanel(), "messageHistory"), "无图标题\n无图描述");
        // The wait in page already checked the last item, which is the forwarded card; this checks
        // that the received card just before it shows the same text.
        assertEquals("无图标题\n无图描述", page.get(page.size() - 2));
        Gui.click(label);
    }

    // ------------------------------------------------------------------ helpers

    /** Types the text into the editor and presses Enter. */
    private static void send(String text) throws Exception {
        Gui.type(text);
        Gui.type("\n");
    }

    /** A left click on the menu entry, posted so that a modal dialog it opens does not hold the test. */
    private static void clickItem(String name) throws Exception {
        // Waiting for the menu to hide is the only sign that the posted click was handled, so
        // callers look for its effects only after this returns.
        Gui.clickLater(Gui.menuItem(name), 10, 10, 1);
        Gui.waitFor("the menu closed", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !Gui.menu().isVisible();
            }
        });
    }

    /**
     * Hides the popup on the EDT; it is used where a menu was opened only to read its entries.
     */
    private static void closeMenu() throws Exception {
        Gui.onEdt(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Gui.menu().setVisible(false);
                return null;
            }
        });
    }

    /**
     * Opens the bubble's menu, clicks 转发, and returns the ZhuanFaDialog that Gui.window finds.
     */
    private static ZhuanFaDialog forwardDialog(BaseChatItemView v) throws Exception {
        Gui.menuOf(v);
        clickItem("转发");
        return Gui.window(ZhuanFaDialog.class);
    }

    /** The names the forward dialog lists. */
    private static List<String> names(ZhuanFaDialog dialog) throws Exception {
        // Each model element is cast to Contacts; an element of any other type would throw
        // ClassCastException here.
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
        // An absent name gives -1, for which JList.indexToLocation returns null, so p.x then
        // throws.
        int row = names(dialog).indexOf(name);
        Point p = list.indexToLocation(row);
        Gui.clickLater(list, p.x + 5, p.y + 5, 1);
        // clickLater has already returned, so the confirmation that the click opens is answered
        // from the test thread.
        Gui.closeOptionPane();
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
                // The pane embeds each message as a component inside the styled document, so the
                // elements of each paragraph are walked in document order to read their text.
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
                // A page counts only when the pane's SwingWorker is done and the list is not
                // empty, so a half-loaded page is never returned; a null result stands for not
                // ready.
                boolean done = ((SwingWorker<?, ?>) Gui.field(history, "task")).isDone();
                return done && !l.isEmpty() && (last == null || last.equals(l.get(l.size() - 1))) ? l : null;
            }
        });
    }

    /** The 聊天记录 label of the open chat, which opens and closes the history pane. */
    private static JLabel historyLabel() throws Exception {
        // If several labels carry the text, the last one found wins; the result is null if the
        // open chat has none.
        JLabel label = null;
        for (JLabel l : Gui.all(Gui.chatPanel(), JLabel.class)) {
            if ("聊天记录".equals(l.getText())) {
                label = l;
            }
        }
        return label;
    }

    /** Waits until the link card shows its title over its description. */
    private static void waitCard(final BaseChatItemView v) throws Exception {
        Gui.waitFor("the card's title and description", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An exact match, newline included, so a card still showing its URL or only its
                // title does not pass.
                return "无图标题\n无图描述".equals(v.textPane.getText());
            }
        });
    }

    /**
     * Scans the chat list of this conversation key, with 1 as the second argument. It returns the
     * stored text of the row whose messagekey matches, or null when no row has it, which the
     * delete test uses to prove the row is gone.
     */
    private static String dbMessage(String userKey, String mk) {
        for (Chat c : BaseDao.getChatDao().getChatList(userKey, 1)) {
            if (mk.equals(c.messagekey)) {
                return c.message;
            }
        }
        return null;
    }
}
