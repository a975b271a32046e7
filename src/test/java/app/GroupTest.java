/*
 * Drives the group features of the client end to end against the stub server. Before the server
 * starts, the seed JSON is read, extended with colleagues and groups, written to a new file and
 * named in stub.seed. Peers for 1002 and 1003 then connect and alice signs in, and setup waits
 * until all six groups are stored locally. Tests open a group's conversation from the contacts tab
 * and click its title for the member popup, whose add and delete cells open the invite and delete
 * dialogs. Creating, renaming and kicking are pushed as raw commands from 1002's socket. Results
 * are polled from Swing components, from the local database through BaseDao, and from what the
 * peers receive.
 */
package app;

import app.telvivel.bean.ChatList;
import app.telvivel.bean.Contacts;
import app.telvivel.bean.ImChatGroup;
import app.telvivel.bean.ImChatGroupMember;
import app.telvivel.sqlite.dao.BaseDao;
import app.ui.JPopup.EditAndSendFormJPopup;
import app.ui.JPopup.MainJFrame_MainJPanel_ChatJPanel_GroupJPopup;
import app.ui.jDialogNew.AddGroupMemberDialog;
import app.ui.jDialogNew.DeleteGroupMemberDialog;
import app.ui.jPanelNew.GroupJPanel;
import app.ui.widget.CircleButton;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.*;
import java.awt.*;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Alice's groups, driven through the member popup of the chat title, the group page of the
 * contacts tab and the invite and delete dialogs; bob and carol are raw sockets (Peer) that see
 * what the server tells the other members and push what no screen sends (create, rename, kick).
 * Besides the seed's 项目组 (alice owner, bob manager, carol member), the seed of this class adds
 * 25 colleagues (alice's buddies) and groups in which alice has each role, one per case that
 * changes a group.
 */
public class GroupTest {

    /**
     * Raw sockets for 1002 (李四) and 1003 (王五): they receive what the server tells other members,
     * and 1002 pushes commands.
     */
    private static Peer bob, carol;

    @BeforeClass
    public static void start() throws Exception {
        // Reads the seed named by stub.seed, falling back to stubs/seed.json, as UTF-8 so the
        // Chinese names survive.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.seed", "stubs/seed.json"))), StandardCharsets.UTF_8));
        JSONArray big = new JSONArray();
        for (int i = 1; i <= 25; i++) {
            // For i from 1 to 25, the id is 3000 + i (3001 … 3025), with login u<i> and name
            // 同事<i>.
            String id = String.valueOf(3000 + i);
            seed.getJSONArray("users").put(new JSONObject().put("id", id).put("loginId", "u" + i).put("password", "pw").put("name", "同事" + i)
                    .put("city", "北京").put("org", "研发部").put("phone", "139" + id).put("email", "u" + i + "@example.com"));
            // Each colleague becomes alice's buddy and goes into big, the member list of 大群.
            seed.getJSONArray("buddies").put(new JSONArray().put("1001").put(id));
            big.put(id);
        }
        // 1004 (赵六) becomes a buddy too, so the invite dialog can offer him.
        seed.getJSONArray("buddies").put(new JSONArray().put("1001").put("1004"));
        JSONArray groups = seed.getJSONArray("groups");
        // 大群 has owner 1002, alice as manager and the 25 colleagues, 27 members in all: the number
        // the paging test counts on.
        groups.put(group("G3001", "大群", "1002", new JSONArray().put("1001"), big));
        // 兴趣组: alice is a plain member, together with 1003.
        groups.put(group("G3002", "兴趣组", "1002", new JSONArray(), new JSONArray().put("1001").put("1003")));
        // 读书会: alice is the only member besides the owner.
        groups.put(group("G3004", "读书会", "1002", new JSONArray(), new JSONArray().put("1001")));
        // 周会: alice is the owner, and 1002 is a member who hears of the dissolve.
        groups.put(group("G3005", "周会", "1001", new JSONArray(), new JSONArray().put("1002")));
        // 改名组: renamed and kicked from by pushes; members are 1002, alice and 1003.
        groups.put(group("G3006", "改名组", "1002", new JSONArray(), new JSONArray().put("1001").put("1003")));
        File file = new File("group-seed.json");
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // stub.seed now points at the written file's absolute path, the same property read above,
        // so the server started next uses the extended seed.
        System.setProperty("stub.seed", file.getAbsolutePath());

        Gui.startServer();
        bob = new Peer("1002");
        carol = new Peer("1003");
        Gui.signIn("alice", "alice123");
        Gui.waitFor("the groups synced", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Six groups: the seed's 项目组 plus the five added here. Tests may start only once
                // all of them are stored.
                return BaseDao.getImChatDao().getListChatGroup("", "").size() == 6;
            }
        });
    }

    @AfterClass
    public static void stop() {
        bob.close();
        carol.close();
    }

    @Test
    public void memberPopupOffersWhatEachRoleMayDoAndADoubleClickOpensAChat() throws Exception {
        // owner: add and delete cells, the dissolve button
        openGroup("项目组", "G1001");
        MainJFrame_MainJPanel_ChatJPanel_GroupJPopup pop = popup();
        // Cells read "add", "delete", then imusernames; only the leading cells are compared.
        assertEquals("[add, delete, oa:1001, oa:1002]", cells(pop).subList(0, 4).toString());
        assertEquals("退出并解散群聊", exitButton(pop).getText());
        // Hidden before the next popup is opened, since popup() returns the first showing popup
        // that has cells.
        hide(pop);
        // manager: the delete cell, but a plain exit
        openGroup("大群", "G3001");
        pop = popup();
        assertEquals("[add, delete, oa:1001, oa:1002, oa:3001]", cells(pop).subList(0, 5).toString());
        assertEquals("退出群聊", exitButton(pop).getText());
        hide(pop);
        // member: no delete cell, and the @ popup offers no 所有人
        openGroup("兴趣组", "G3002");
        pop = popup();
        assertEquals("[add, oa:1001, oa:1002, oa:1003]", cells(pop).toString());
        assertEquals("退出群聊", exitButton(pop).getText());

        // A double click on 王五's cell closes the popup and opens the one-to-one chat, keyed by
        // both imusernames.
        Gui.click(holder(pop, "oa:1003"), 2);
        assertFalse(pop.isVisible());
        Gui.waitChat("王五");
        assertEquals("oa:1001_oa:1003chat_", Gui.current().user_key);

        openGroup("兴趣组", "G3002");
        // The @ popup from Gui.mentionPopup lists only the other two members, 李四 and 王五.
        EditAndSendFormJPopup at = Gui.mentionPopup("王五");
        assertEquals("[李四, 王五]", Gui.labels(at).toString());
        hide(at);
    }

    @Test
    public void groupPageAndMemberPopupLoadTheirFurtherPages() throws Exception {
        // 27 members: the contacts page shows 24 a page
        Gui.select(Gui.contacts("大群"), "大群");
        // Waits until the contacts page holds a GroupJPanel for G3001 that has at least one member
        // cell.
        final GroupJPanel page = Gui.waitFor("the group page", new Callable<GroupJPanel>() {
            @Override
            public GroupJPanel call() throws Exception {
                List<GroupJPanel> g = Gui.all(Gui.contactPage(), GroupJPanel.class);
                return !g.isEmpty() && g.get(0).getContact() != null && "G3001".equals(g.get(0).getContact().houseid)
                        && pageCells(g.get(0)) > 0 ? g.get(0) : null;
            }
        });
        CircleButton pre = (CircleButton) Gui.field(page, "prePage"), next = (CircleButton) Gui.field(page, "nextPage");
        // State string: page label, cells shown, then whether 上一页 and 下一页 are enabled. At 24 per
        // page, 27 members give 24 and then 3.
        waitPage(page, "当前第1页，共2页 24 false true");
        Gui.click(next);
        Gui.click(next); // before page 2 is in: ignored
        waitPage(page, "当前第2页，共2页 3 true false");
        Gui.click(next); // disabled: stays on the last page
        waitPage(page, "当前第2页，共2页 3 true false");
        Gui.click(pre);
        waitPage(page, "当前第1页，共2页 24 false true");

        // the member popup: 21 a page, the next one when its list is scrolled to the end
        openGroup("大群", "G3001");
        final MainJFrame_MainJPanel_ChatJPanel_GroupJPopup pop = popup();
        // Two leading cells (add, and delete because alice manages 大群) plus the first 21 members.
        assertEquals(2 + 21, cells(pop).size());
        // The popup's own scroll pane, read by reflection; moving its bar to the maximum loads the
        // next page.
        final JScrollPane scroll = (JScrollPane) Gui.field(pop, "jScrollPane");
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                JScrollBar bar = scroll.getVerticalScrollBar();
                bar.setValue(bar.getMaximum());
            }
        });
        Gui.waitFor("the second page in the popup", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 2 + 27: both cells and every member once the second page is in.
                return cells(pop).size() == 2 + 27;
            }
        });
        // Index 28 is the last cell, so the member list ends with oa:3025.
        assertEquals("oa:3025", cells(pop).get(28));
        hide(pop);
    }

    @Test
    public void inviteTicksTheMembersRefusesMoreThanTwentyAndAddsAContact() throws Exception {
        openGroup("项目组", "G1001");
        // The member count comes from the stored group row; a null count reads as 0, so the title
        // check below has a base.
        final int before = groupRow("G1001").count == null ? 0 : Integer.parseInt(groupRow("G1001").count);
        AddGroupMemberDialog dialog = addDialog();
        JList<Contacts> list = dialogList(dialog, "jList");
        List<String> ticked = new ArrayList<String>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            // isMemberUser marks contacts already in the group, shown ticked in the dialog.
            if (list.getModel().getElementAt(i).isMemberUser) {
                ticked.add(list.getModel().getElementAt(i).name);
            }
        }
        // 李四 and 王五 are the members of 项目组 besides alice.
        assertEquals("[李四, 王五]", ticked.toString());

        // 21 at once: the server refuses and the client says so (the count below grows by one only)
        int picked = 0;
        // Stops once 21 rows named 同事 are ticked, one more than the server accepts in one
        // invitation.
        for (int i = 0; i < list.getModel().getSize() && picked < 21; i++) {
            if (list.getModel().getElementAt(i).name.startsWith("同事")) {
                clickRow(list, i);
                picked++;
            }
        }
        press(dialog, "添加");
        Gui.waitShows("单次邀请人数不允许超过20人");
        Gui.dispose(dialog);

        // one contact: the dialog closes, the title counts one more, the others are told
        dialog = addDialog();
        list = dialogList(dialog, "jList");
        // Gui.contactRow finds 赵六's row by name, and that row is clicked to tick him.
        clickRow(list, Gui.contactRow(list, "赵六"));
        press(dialog, "添加");
        final AddGroupMemberDialog d = dialog;
        Gui.waitFor("the dialog to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !d.isShowing();
            }
        });
        // Title format: name, a space, the count in parentheses, a trailing space; with before at
        // 3 it reads "项目组 (4) ".
        final String title = "项目组 (" + (before + 1) + ") ";
        Gui.waitFor("the title " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return title.equals(titleLabel().getText());
            }
        });
        // The invite notice is stored in the group's conversation.
        Gui.waitStored("oa:1001_G1001chat_", "你邀请赵六加入了群聊", null);
        Map<String, String> told = bob.await("batchInvite_ret");
        // The member 1002 gets batchInvite_ret: message is the group id, msgContent is
        // "imusername,name,1" for the invitee, and agentname is the inviter 张三.
        assertEquals("G1001 oa:1004,赵六,1 张三", told.get("message") + " " + told.get("msgContent") + " " + told.get("agentname"));
    }

    @Test
    public void kickFromTheDeleteDialogRemovesTheMemberAndTellsHim() throws Exception {
        openGroup("项目组", "G1001");
        // Parsed without a null check: parseInt throws if the stored row has no count.
        final int before = Integer.parseInt(groupRow("G1001").count);
        MainJFrame_MainJPanel_ChatJPanel_GroupJPopup pop = popup();
        // The delete cell's icon is clicked at (5,5), and Gui.window finds the dialog it opens.
        Gui.clickLater(icon(holder(pop, "delete")), 5, 5, 1);
        final DeleteGroupMemberDialog dialog = Gui.window(DeleteGroupMemberDialog.class);
        final JList<ImChatGroupMember> list = dialogList(dialog, "jList");
        Gui.waitFor("the members in the dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least three members before any row is chosen.
                return list.getModel().getSize() >= 3;
            }
        });
        for (int i = 0; i < list.getModel().getSize(); i++) {
            // Only 王五 (oa:1003) is ticked.
            if ("oa:1003".equals(list.getModel().getElementAt(i).imusername)) {
                clickRow(list, i);
            }
        }
        press(dialog, "删除");
        Map<String, String> err = carol.await("group_err");
        // The kicked member's socket gets group_err with message "0" and the group id.
        assertEquals("0 G1001", err.get("message") + " " + err.get("houseid"));
        Gui.waitFor("the dialog to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
        Gui.waitFor("the refreshed member count", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The stored count must end one below the count read before the dialog.
                return String.valueOf(before - 1).equals(groupRow("G1001").count);
            }
        });
    }

    @Test
    public void leavingAGroupAndDissolvingOneRemoveThemHere() throws Exception {
        // a member leaves: only the leaver hears of it
        openGroup("读书会", "G3004");
        // 读书会 has alice as its only member besides the owner, so this is a plain exit; waitGone
        // checks every place the group is kept.
        Gui.click(exitButton(popup()));
        waitGone("G3004", "读书会");

        // the owner dissolves: the others are told
        openGroup("周会", "G3005");
        MainJFrame_MainJPanel_ChatJPanel_GroupJPopup pop = popup();
        assertEquals("退出并解散群聊", exitButton(pop).getText());
        Gui.click(exitButton(pop));
        // The member 1002 gets deletegroup_ret with the dissolved group's id as its message.
        assertEquals("G3005", bob.await("deletegroup_ret").get("message"));
        waitGone("G3005", "周会");
    }

    @Test
    public void createRenameAndKickPushedFromAnotherConnection() throws Exception {
        // a new group: cached, stored, listed in contacts
        bob.send("command", "batchInviteCreate_ret", "houseid", "G5001", "message", "新建群,1,G5001,,",
                "msgContent", "oa:1001,张三,1;oa:1003,王五,1");
        Gui.contacts("新建群");
        Gui.waitFor("the new group stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<ImChatGroup> g = BaseDao.getImChatDao().getListChatGroup("G5001", "");
                // The stored owner is the pushing connection's user, oa:1002.
                return g.size() == 1 && "新建群".equals(g.get(0).name) && "oa:1002".equals(g.get(0).grouphost_agentid);
            }
        });
        // The notice names the inviter 李四 and both invitees, joined by a comma.
        Gui.waitStored("oa:1001_G5001chat_", "李四邀请张三,王五加入了群聊", null);

        // a new name survives the refetch it starts
        bob.send("command", "modifygroup", "houseid", "G3006", "message", "G3006,周报组");
        Gui.waitFor("the refetched group under its new name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Read from the stored row after the refetch, so a refetch that wrote back the old
                // name would fail here.
                return "周报组".equals(groupRow("G3006").name);
            }
        });
        Gui.waitStored("oa:1001_G3006chat_", "李四修改群名为周报组", null);
        // The conversation row's showname follows the new name too.
        assertEquals("周报组", Gui.dbRow("oa:1001_G3006chat_").showname);

        // another member kicked: a notice and a fresh count; alice kicked: the group goes
        bob.send("command", "kick", "houseid", "G3006", "message", "G3006,oa:1003,王五");
        Gui.waitFor("the count without carol", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 改名组 had three members (1002, alice, 1003), so 2 remain after 1003 is kicked.
                return "2".equals(groupRow("G3006").count);
            }
        });
        Gui.waitStored("oa:1001_G3006chat_", "王五已被移出群聊", null);
        // Kicking alice herself removes the group everywhere on her side.
        bob.send("command", "kick", "houseid", "G3006", "message", "G3006,oa:1001,张三");
        waitGone("G3006", "周报组");
    }

    // ------------------------------------------------------------------ helpers

    private static JSONObject group(String id, String name, String owner, JSONArray managers, JSONArray members) {
        // Group JSON in the seed's layout; desc repeats the name, and max is 50 for every group
        // added here.
        return new JSONObject().put("id", id).put("name", name).put("owner", owner).put("managers", managers)
                .put("members", members).put("desc", name).put("max", 50);
    }

    private static JLabel titleLabel() throws Exception {
        // The title label sits in the messages panel's messageTitleJPanel; both fields are read by
        // reflection.
        return (JLabel) Gui.field(Gui.field(Gui.messages(), "messageTitleJPanel"), "titleJLabel");
    }

    /** The group's conversation opened from its page in the contacts tab, with its title. */
    private static void openGroup(String name, final String gid) throws Exception {
        Gui.openChat(name);
        // The opened conversation must be the group's, checked by its houseid.
        assertEquals(gid, Gui.current().houseid);
        Gui.waitFor("the title of " + gid, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A non-null title text shows that the title panel has caught up with the switch.
                return titleLabel().getText() != null;
            }
        });
    }

    /** A click on the group title; returns its member popup once the first page is in. */
    private static MainJFrame_MainJPanel_ChatJPanel_GroupJPopup popup() throws Exception {
        Thread.sleep(250); // the title ignores a click within 200 ms of the last popup closing
        Gui.click(titleLabel());
        return Gui.waitFor("the member popup", new Callable<MainJFrame_MainJPanel_ChatJPanel_GroupJPopup>() {
            @Override
            public MainJFrame_MainJPanel_ChatJPanel_GroupJPopup call() {
                for (MainJFrame_MainJPanel_ChatJPanel_GroupJPopup p : Gui.showingAll(MainJFrame_MainJPanel_ChatJPanel_GroupJPopup.class)) {
                    // A popup whose first page is not in yet has no cells, and is skipped so
                    // waitFor keeps polling.
                    if (!cells(p).isEmpty()) {
                        return p;
                    }
                }
                return null;
            }
        });
    }

    private static void hide(final JPopupMenu pop) throws Exception {
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                // Hidden on the event thread, like every other change to Swing state in these
                // tests.
                pop.setVisible(false);
            }
        });
    }

    /** The popup's cells in order: "add", "delete" or the member's imusername. */
    private static List<String> cells(MainJFrame_MainJPanel_ChatJPanel_GroupJPopup pop) {
        List<String> l = new ArrayList<String>();
        for (MainJFrame_MainJPanel_ChatJPanel_GroupJPopup.GroupMemberHolder h : Gui.all(pop, MainJFrame_MainJPanel_ChatJPanel_GroupJPopup.GroupMemberHolder.class)) {
            ImChatGroupMember m = member(h);
            // Add and delete cells have no imusername, so their userid is used instead.
            l.add(m.imusername != null ? m.imusername : m.userid);
        }
        return l;
    }

    private static ImChatGroupMember member(Component holder) {
        try {
            // Reflection errors are rethrown unchecked, so cells() can be used inside call()
            // methods that declare no exceptions.
            return (ImChatGroupMember) Gui.field(holder, "imChatGroupMember");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Component holder(MainJFrame_MainJPanel_ChatJPanel_GroupJPopup pop, String cell) {
        for (MainJFrame_MainJPanel_ChatJPanel_GroupJPopup.GroupMemberHolder h : Gui.all(pop, MainJFrame_MainJPanel_ChatJPanel_GroupJPopup.GroupMemberHolder.class)) {
            ImChatGroupMember m = member(h);
            // Matches either the member's imusername or the cell's userid, so both "add" and
            // "oa:1003" find their cell.
            if (cell.equals(m.imusername) || cell.equals(m.userid)) {
                return h;
            }
        }
        throw new AssertionError("no cell " + cell);
    }

    private static Component icon(Component holder) throws Exception {
        return (Component) Gui.field(holder, "icon");
    }

    private static CircleButton exitButton(MainJFrame_MainJPanel_ChatJPanel_GroupJPopup pop) throws Exception {
        return (CircleButton) Gui.field(pop, "button");
    }

    private static int pageCells(GroupJPanel page) throws Exception {
        // Counts the member cells in the page's private content panel.
        return Gui.all((JPanel) Gui.field(page, "content"), GroupJPanel.GroupMemberHolder.class).size();
    }

    /** Waits for the page label, the number of cells shown and whether 上一页 and 下一页 are enabled. */
    private static void waitPage(final GroupJPanel page, final String state) throws Exception {
        Gui.waitFor("the group page at " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // currentPage is a CircleButton whose text is the page label.
                return state.equals(((CircleButton) Gui.field(page, "currentPage")).getText() + " " + pageCells(page) + " "
                        + ((CircleButton) Gui.field(page, "prePage")).isEnabled() + " " + ((CircleButton) Gui.field(page, "nextPage")).isEnabled());
            }
        });
    }

    /** The add cell of the member popup opens the modal invite dialog, once its list is in. */
    private static AddGroupMemberDialog addDialog() throws Exception {
        // popup() is called first, so the add cell is taken from a freshly opened popup.
        Gui.clickLater(icon(holder(popup(), "add")), 5, 5, 1);
        final AddGroupMemberDialog dialog = Gui.window(AddGroupMemberDialog.class);
        Gui.waitFor("the contacts in the dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The list fills after the dialog shows, so an empty model means the contacts are
                // not in yet.
                return dialogList(dialog, "jList").getModel().getSize() > 0;
            }
        });
        return dialog;
    }

    @SuppressWarnings("unchecked")
    private static <T> JList<T> dialogList(Object dialog, String field) throws Exception {
        // Unchecked cast: the element type is whatever the caller assigns the result to.
        return (JList<T>) Gui.field(dialog, field);
    }

    /** A click on row i of a dialog's list, where the mouse would hit it. */
    private static void clickRow(final JList<?> list, final int i) throws Exception {
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                // The row is scrolled into view first, then one BUTTON1 click is dispatched at the
                // centre of its cell bounds.
                list.ensureIndexIsVisible(i);
                Rectangle r = list.getCellBounds(i, i);
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    private static void press(Window dialog, String text) throws Exception {
        // Clicks the first CircleButton whose text equals the label; if none matches, the
        // AssertionError names the label.
        for (CircleButton b : Gui.all(dialog, CircleButton.class)) {
            if (text.equals(b.getText())) {
                Gui.click(b);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static ImChatGroup groupRow(String gid) {
        List<ImChatGroup> g = BaseDao.getImChatDao().getListChatGroup(gid, "");
        // An empty ImChatGroup stands in when no row exists, so callers read null fields instead
        // of failing on get(0).
        return g.isEmpty() ? new ImChatGroup() : g.get(0);
    }

    /** The group is gone from the conversation list, the contacts list and the local database. */
    private static void waitGone(final String gid, final String name) throws Exception {
        Gui.waitFor(gid + " gone", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JList<ChatList> chats = Gui.chatList();
                for (int i = 0; i < chats.getModel().getSize(); i++) {
                    // Any conversation row still holding this houseid means the group is not gone
                    // yet.
                    if (gid.equals(chats.getModel().getElementAt(i).houseid)) {
                        return false;
                    }
                }
                String key = "oa:1001_" + gid + "chat_";
                // Beyond the conversation list, the group must also be missing from the contacts
                // list by name, and have no conversation row, no stored chats and no group row.
                return Gui.contactRow(Gui.contactList(), name) < 0 && Gui.dbRow(key) == null && BaseDao.getChatDao().getChatList(key, 1).isEmpty()
                        && BaseDao.getImChatDao().getListChatGroup(gid, "").isEmpty();
            }
        });
    }
}
