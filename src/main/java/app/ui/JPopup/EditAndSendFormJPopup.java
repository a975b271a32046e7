/*
 * Shows a popup of a group's members so one can be picked and inserted into the chat input.
 * startShow resets paging and sends a paged "getgroupuserlistpaging" request. A handler registered
 * for that command parses each reply and passes the new page to reflashContent on the event
 * thread, which adds rows, resizes the list and shows the popup above the given point. Scrolling
 * to the bottom requests the next page while fewer than the reported total have been loaded, and
 * clicking a row's name hides the popup and hands that member to the chat panel.
 */
package app.ui.JPopup;

import app.ZenneVia.BaseObservableN;
import app.ui.ViewConstant;
import app.ui.jPanelNew.Main_rightMessageJPanel;
import app.ui.widget.CircleImageView;
import app.utils.StringUtils;
import app.utils.Utils;
import app.dalbeTor.IconUtils;
import app.dalbeTor.ImageLoaderForPanelNew;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ImChatGroupMember;
import app.telvivel.command.Command;
import app.telvivel.comment.ChatInit;
import app.telvivel.netty.ChatService;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAndSendFormJPopup extends JPopupMenu {
    private String houseid;
    /**
     * One-based page number sent with each request; the scroll listener increments it before
     * asking for a further page.
     */
    private int searchIndex = 1;
    private static final int PAGE_CAPACITY = 21;
    private List<ImChatGroupMember> AllMembersList = new ArrayList<ImChatGroupMember>();
    /**
     * Total member count from the reply's "total" field; it stays zero until a reply parses.
     */
    private int AllMemeberCount = 0;
    private JScrollPane jScrollPane;
    private JPanel jPanel;
    private JPanel parentJpanel;// 父容器
    private double x;
    private double y;
    private Main_rightMessageJPanel.MainChatJPanel mainChatJPanel;
    /**
     * Gives the row holders' click listeners a handle for hiding this popup.
     */
    JPopupMenu jPopupMenu = this;

    /**
     * 选择群成员插入到输入框的弹窗
     *
     * @param jPanel
     * @param currentMainChatJPanel
     * @param houseid
     * @param x
     * @param y
     */
    public EditAndSendFormJPopup(JPanel jPanel, Main_rightMessageJPanel.MainChatJPanel currentMainChatJPanel, String houseid, int x, int y) {
        this.parentJpanel = jPanel;
        this.houseid = houseid;
        this.x = x;
        this.y = y;
        this.mainChatJPanel = currentMainChatJPanel;
    }

    public void startShow() {
        startShowPop();
    }

    /**
     * Resets paging state and drops the earlier list before the first request, so a reopened popup
     * starts again from page 1 with an empty list.
     */
    private void startShowPop() {
        searchIndex = 1;
        AllMemeberCount = 0;
        AllMembersList.clear();
        removeAll();

        // A new scroll pane is built on every show, but its view panel is only created when the
        // page 1 reply arrives.
        jScrollPane = new JScrollPane();
        jScrollPane.setBackground(ViewConstant.backColor);
        jScrollPane.getViewport().setBackground(ViewConstant.backColor);
        jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        add(jScrollPane);

        SendSocketMessage();

        // Example with a total of 50: page 1 covers 21, which is below 50, so reaching the bottom
        // loads page 2; after page 3, 63 is not below 50 and paging stops. The bottom counts as
        // reached only when the panel height minus the scroll offset equals the scroll pane height
        // exactly.
        jScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if (searchIndex * PAGE_CAPACITY < AllMemeberCount) { // 如果总条数大于当前页的页码*每页容量
                    if (jPanel.getHeight() - e.getValue() == jScrollPane.getHeight()) {
                        task();
                    }
                }
            }

            private void task() {
                System.out.println("翻页");
                ++searchIndex;
                SendSocketMessage();
            }
        });
    }

    /**
     * 传值给服务器 , 得到每个群成员
     */
    private void SendSocketMessage() {
        // Request parameters: the group id as content, and "capacity,page" as message, for example
        // "21,2" for the second page.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("msgContent", houseid);
        map.put("message", PAGE_CAPACITY + "," + searchIndex);

        Command command = Command.getCommand("getgroupuserlistpaging");
        final Chat chat = command.makeChat(map);

        // Each reply builds its own local list, so only that page's rows are added to the view,
        // while AllMembersList keeps the running total.
        BaseObservableN.addTeShuInstructionHandler(chat.command, new BaseObservableN.TeShuInstructionHandler() {
            @Override
            public void startInstruction(String str) {
                final List<ImChatGroupMember> membersList = new ArrayList<ImChatGroupMember>();

                // A page 1 reply drops earlier members so the height count starts over.
                if (searchIndex == 1) {
                    membersList.clear();
                    AllMembersList.clear();
                }

                if (StringUtils.isNullOrEmpty(str))
                    return;
                JSONObject mObject;
                try {
                    mObject = new JSONObject(str);

                    try {
                        // If "total" is missing or not numeric, the previous count stays, and that
                        // count still decides whether paging continues.
                        AllMemeberCount = Integer.parseInt(mObject.getString("total"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Chat chat = new Chat(str);
                    // The reply message holds records separated by tabs, with comma-separated
                    // fields: id, a field not read here, display name, logo URL and role.
                    String[] members = chat.message.split("\t");

                    if (members.length <= 0 || StringUtils.isNullOrEmpty(members[0]))
                        return;

                    // The current user's own record is never listed; if its fifth field is "owner"
                    // or "manager", an "@all" entry goes to the front of the list instead.
                    String meId = ChatInit.getImusername();

                    for (int i = 0; i < members.length; i++) {
                        String[] strings = members[i].split(",");

                        if (strings == null || strings.length == 0)
                            continue;

                        // 当前用户为群主或管理员时可选择所有人
                        if (meId.equals(strings[0])) { //当在群中看到自己的名称时.
                            if (strings.length >= 5) {
                                if ("owner".equals(strings[4]) || "manager".equals(strings[4])) {//角色 群主  管理员时.

                                    ImChatGroupMember atAll = new ImChatGroupMember();
                                    atAll.truename = "所有人";
                                    atAll.imusername = "@all";
                                    atAll.nickname = "所有人";

                                    AllMembersList.add(0, atAll);
                                    membersList.add(0, atAll);
                                }
                            }
                        } else {
                            try {
                                ImChatGroupMember member = new ImChatGroupMember();

                                if (strings.length >= 1) {
                                    String userid = strings[0];
                                    member.truename = userid;
                                    // The user id is the text after the first colon, so "abc:123"
                                    // gives "123", and a field without a colon is used whole. With
                                    // three or more fields, the display name and IM username are
                                    // then taken from the record.
                                    member.userid = userid.contains(":") ? userid.substring(userid.indexOf(":") + 1) : userid;
                                }
                                if (strings.length >= 3) {
                                    member.nickname = strings[2];
                                    member.imusername = strings[0];
                                    member.truename = strings[2];
                                }
                                if (strings.length >= 4) {
                                    member.logourl = strings[3];
                                }

                                AllMembersList.add(member);
                                membersList.add(member);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Parsing runs on the handler's calling thread, and only the Swing changes are
                    // moved to the event thread.
                    Utils.runInEDTThread(new Runnable() {
                        @Override
                        public void run() {
                            reflashContent(membersList);
                        }
                    });
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void endInstruction(String str) {

            }
        });

        ChatService.getInstance().sendSocketMessage(chat.getString());
    }


    /**
     * Appends one row per member of the new page; on page 1 the content panel is replaced first,
     * so rows from an earlier opening disappear.
     */
    private void reflashContent(final List<ImChatGroupMember> membersList) {
        if (searchIndex == 1) {// 第一页时重建内容面板
            jPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            jPanel.setBackground(ViewConstant.backColor);
            jScrollPane.setViewportView(jPanel);
        }


        for (final ImChatGroupMember imChatGroupMember : membersList) {
            final GroupMemberHolder itemHolder = new GroupMemberHolder();
            jPanel.add(itemHolder);

            itemHolder.initData(imChatGroupMember);
        }

        // Height is 40 per loaded member, and the scroll pane is capped at 150. For example, 10
        // members give a 400-high panel in a 150-high view, and the popup's top is placed 150
        // above y so it opens upward from the point.
        int h = AllMembersList.size() * 40;

        Dimension sizeJpanel = new Dimension(120, h);
        jPanel.setPreferredSize(sizeJpanel);
        jPanel.setSize(sizeJpanel);
        jPanel.setOpaque(false);

        Dimension size1 = new Dimension(150, h > 150 ? 150 : h);
        jScrollPane.setPreferredSize(size1);
        jScrollPane.setSize(size1);

        show(parentJpanel, (int) x, (int) y - (h > 150 ? 150 : h));
        jPanel.requestFocusInWindow();
    }

    /**
     * One 120x40 row made of a round 40x40 avatar and the display name.
     */
    public class GroupMemberHolder extends JPanel {
        JLabel name = new JLabel();
        CircleImageView mIcon = new CircleImageView();

        int w = 120;
        int h = 40;

        public GroupMemberHolder() {
            setLayout(new MigLayout("insets 5", "[" + h + "][center,grow]", "[" + h + "]"));
            setBackground(ViewConstant.backColor);
            initView();
        }

        private void initSize() {
            Dimension size = new Dimension(w, h);
            setPreferredSize(size);
            setSize(size);
            Dimension sizeIcon = new Dimension(h, h);
            mIcon.setPreferredSize(sizeIcon);
        }

        private void initView() {
            initSize();

            add(mIcon, "w 40!,h 40!");
            add(name, "grow,al center");

            name.setFont(ViewConstant.FONT_12);
            name.setForeground(ViewConstant.COLOR_333333);
        }

        public void initData(final ImChatGroupMember imChatGroupMember) {
            if (imChatGroupMember == null) return;

            name.setText(imChatGroupMember.truename == null ? "" : imChatGroupMember.truename);

            // The "@all" entry is recognised by its display name and gets the group icon. Other
            // members load their logo URL with the personal icon as fallback, both sized 40x40.
            if ("所有人".equals(imChatGroupMember.truename)) {
                ImageIcon image = IconUtils.getImageIconResource(ViewConstant.GROUP_SMALL_ICON);
                mIcon.setImg(image.getImage());
            } else {
                try {
                    new ImageLoaderForPanelNew()
                            .setDefaultImage(ViewConstant.PERSONAL_SMALL_ICON, h, h)
                            .setImageSize(h, h)
                            .display(mIcon, imChatGroupMember.logourl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only the name label reacts to clicks; it hides the popup before passing the member
            // to the chat panel's insertContacts.
            name.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    super.mouseClicked(e);
                    //隐藏自己容器
                    jPopupMenu.setVisible(false);
                    mainChatJPanel.insertContacts(imChatGroupMember);
                }
            });
        }
    }
}
