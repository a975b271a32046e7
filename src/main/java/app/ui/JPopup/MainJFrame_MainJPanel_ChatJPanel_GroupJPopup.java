/*
 * Shows a popup grid of a group's members with add and remove tiles and a leave-group button.
 * start must run first: it styles the popup, builds the scroll pane and button, attaches
 * listeners, then requests page 1 with "getgroupuserlistpaging". Each reply is parsed into
 * members, noting whether the current user is owner or manager, and passed on the event thread to
 * reflashContent. That method adds tiles, sizes the grid and shows the popup only for page 1.
 * Scrolling near the bottom asks for later pages, and isSendMessage blocks repeat requests until
 * the pending page is drawn.
 */
package app.ui.JPopup;

import app.ZenneVia.BaseObservableN;
import app.ZenneVia.ViewCommand;
import app.ui.ViewConstant;
import app.ui.interf.BaseJPopupMenu;
import app.ui.jPanelNew.MessageTitleJPanel;
import app.ui.widget.CircleButton;
import app.ui.widget.ImageJpanelNew;
import app.utils.BeanUtils;
import app.utils.StringUtils;
import app.utils.Utils;
import app.dalbeTor.ImageLoaderForPanelNew;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.ImChatGroupMember;
import app.telvivel.command.Command;
import app.telvivel.comment.ChatInit;
import app.telvivel.netty.ChatService;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import org.jb2011.lnf.beautyeye.ch4_scroll.BEScrollBarUI;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊成员的弹窗
 */
public class MainJFrame_MainJPanel_ChatJPanel_GroupJPopup extends BaseJPopupMenu {
    private ChatList chatList;

    /**
     * One-based page number; only the scroll listener advances it.
     */
    private int searchIndex = 1;
    private int PAGE_CAPACITY = 21;
    /**
     * Tiles per row, used for the grid height; w and h are each tile's width and height.
     */
    private int columns = 7;
    private int w = 70;
    private int h = 110;
    /**
     * Every entry drawn so far, including the add and delete tiles; its size drives the grid
     * height.
     */
    private List<ImChatGroupMember> AllMembersList = new ArrayList<ImChatGroupMember>();
    private int AllMemeberCount = 0;
    private JScrollPane jScrollPane;
    private JPanel jPanel;
    private JPanel mainJpanel;
    private CircleButton button = new CircleButton("退出群聊");
    private MessageTitleJPanel parentJpanel;
    /**
     * True from a page request until that page is drawn, so scroll events in between send nothing.
     */
    private boolean isSendMessage;
    private double x;
    private double y;
    /**
     * Set while parsing when the current user's record has role "owner" or "manager"; together
     * with isManager it decides the delete tile and the button label.
     */
    private boolean isOwner;
    private boolean isManager;
    private String meId = ChatInit.getImusername();

    public MainJFrame_MainJPanel_ChatJPanel_GroupJPopup(MessageTitleJPanel jPanel, ChatList chatList, int x, int y) {
        parentJpanel = jPanel;
        this.chatList = chatList;
        this.x = x;
        this.y = y;
    }


    public void initSelf() {
        this.setBorder(BorderFactory.createLineBorder(new Color(220, 220, 220)));
        setBackground(ViewConstant.backColor);
    }

    public void initView() {
        // Two rows: the scrolling member grid, then the leave button 15 px below it.
        mainJpanel = new JPanel(new MigLayout("insets 0", "[]", "[grow]15[grow,30]"));
        mainJpanel.setBackground(ViewConstant.backColor);

        jScrollPane = new JScrollPane();
        jScrollPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        jScrollPane.setBackground(ViewConstant.backColor);

        // This empty border replaces the line border set just above.
        jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        jScrollPane.getVerticalScrollBar().setUI(new BEScrollBarUI());
        jScrollPane.getHorizontalScrollBar().setUI(new BEScrollBarUI());

        jPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        jPanel.setBackground(ViewConstant.backColor);
        jScrollPane.setViewportView(jPanel);

        mainJpanel.add(jScrollPane, "wrap");
        mainJpanel.add(button, "growy,w 150, align center");

        add(mainJpanel);

        button.setFont(ViewConstant.FONT_14);
        button.setForeground(ViewConstant.COLOR_df3031);

    }

    public void initListener() {
        // Loads another page when the view is at or past the bottom and page times capacity is
        // below the total. For example, with a total of 30, page 1 covers 21, so page 2 is
        // fetched, and then 42 is not below 30, so paging stops.
        jScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if (isSendMessage) return;
                if (searchIndex * PAGE_CAPACITY < AllMemeberCount) { // 如果总条数大于当前页的页码*每页容量
                    if (jPanel.getHeight() - e.getValue() <= jScrollPane.getHeight()) {
                        task();
                    }
                }
            }

            private void task() {
                System.out.println("翻页");
                isSendMessage = true;

                ++searchIndex;
                SendSocketMessage();
            }
        });

        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Builds the "exitgroup" command as a JSON string by hand, with the current user
                // as sender, the group id as message and the client type. The popup is hidden
                // before the command is sent.
                StringBuilder mContent = new StringBuilder("{\"form\":\"");
                mContent.append(ChatInit.getImusername());
                mContent.append("\",\"sendto\":\"\",\"message\":\"");
                mContent.append(chatList.houseid);
                mContent.append("\",\"type\":\"oa\",\"clienttype\":\"");
                mContent.append(ChatInit.getClientType());
                mContent.append("\",\"command\":\"exitgroup\"}");

                String msg = mContent.toString();
                setVisible(false);
                ChatService.getInstance().sendSocketMessage(msg);
            }
        });
    }

    /**
     * 初始化界面并获取成员信息
     */
    public void start() {
        initSelf();
        initView();
        initListener();
        SendSocketMessage();
    }

    /**
     * Each call registers a handler for the command and sends one page request with
     * "capacity,page" as message, for example "21,2".
     */
    private void SendSocketMessage() {
        final List<ImChatGroupMember> membersList = new ArrayList<ImChatGroupMember>();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("msgContent", chatList.houseid);
        map.put("message", PAGE_CAPACITY + "," + searchIndex);

        Command command = Command.getCommand("getgroupuserlistpaging");
        final Chat chat = command.makeChat(map);

        BaseObservableN.addTeShuInstructionHandler(chat.command, new BaseObservableN.TeShuInstructionHandler() {
            @Override
            public void startInstruction(String str) {
                if (StringUtils.isNullOrEmpty(str))
                    return;
                JSONObject mObject;
                try {
                    mObject = new JSONObject(str);
                    try {
                        // A missing or non-numeric "total" keeps the previous count, which still
                        // governs paging.
                        AllMemeberCount = Integer.parseInt(mObject.getString("total"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Chat chat = new Chat(str);

                    // Records are tab-separated and fields comma-separated: id, a field not read
                    // here, display name, logo URL and role.
                    String[] members = chat.message.split("\t");

                    if (members.length <= 0 || StringUtils.isNullOrEmpty(members[0]))
                        return;

                    for (int i = 0; i < members.length; i++) {
                        String[] strings = members[i].split(",");
                        if (null != strings && strings.length > 0) {
                            ImChatGroupMember member = new ImChatGroupMember();

                            if (strings.length >= 1) {
                                String userid = strings[0];
                                member.truename = userid;
                                // The user id is the text after the first colon, so "abc:123"
                                // gives "123", and a field without a colon is used whole.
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
                            // The role flags are only ever set to true here; the current user's
                            // own record is still listed like any other member.
                            if (strings.length >= 5) {
                                //角色 群主  管理员时.
                                if (meId.equals(strings[0])) {
                                    if ("owner".equals(strings[4])) {
                                        isOwner = true;
                                    } else if ("manager".equals(strings[4])) {
                                        isManager = true;
                                    }
                                }

                                member.usertype = strings[4];
                            }

                            AllMembersList.add(member);
                            membersList.add(member);
                        }
                    }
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
     * On page 1 an "add" tile goes first and, if the parsed records showed the user as owner or
     * manager, a "delete" tile goes second. An owner also gets the leave-and-disband button label.
     * Both pseudo-members enter AllMembersList so they count toward the height.
     */
    private void reflashContent(final List<ImChatGroupMember> membersList) {
        if (searchIndex == 1) {// 第一页时加入添加、删除按钮
            ImChatGroupMember addEntry = new ImChatGroupMember();
            addEntry.userid = "add";
            membersList.add(0, addEntry);
            AllMembersList.add(0, addEntry);
            //群主或管理员显示删除按钮
            if (isOwner || isManager) {
                ImChatGroupMember deleteEntry = new ImChatGroupMember();
                deleteEntry.userid = "delete";
                membersList.add(1, deleteEntry);
                AllMembersList.add(1, deleteEntry);

                if (isOwner) {
                    button.setText("退出并解散群聊");
                }
            }
        }

        // Clearing the flag here lets the scroll listener request the next page.
        isSendMessage = false;

        for (final ImChatGroupMember imChatGroupMember : membersList) {
            final GroupMemberHolder itemHolder = new GroupMemberHolder();
            jPanel.add(itemHolder);

            itemHolder.initData(imChatGroupMember);
        }

        // The row count is the entry count divided by 7, rounded up, and each row is 110 high. For
        // example, 23 entries make 3 full rows plus one, giving 440, while the view itself is
        // capped at 300.
        int h = AllMembersList.size() % columns == 0 ? (AllMembersList.size() / columns) * this.h : ((AllMembersList.size() / columns) + 1) * this.h;

        Dimension sizeJpanel = new Dimension(ViewConstant.SIZE_CHAT_WINDOW_WIDTH - 25, h);
        jPanel.setPreferredSize(sizeJpanel);
        jPanel.setMinimumSize(sizeJpanel);
        jPanel.setMaximumSize(sizeJpanel);
        jPanel.setSize(sizeJpanel);

        jPanel.setOpaque(false);

        Dimension size1 = new Dimension(ViewConstant.SIZE_CHAT_WINDOW_WIDTH, h > 300 ? 300 : h);
        jScrollPane.setPreferredSize(size1);
        jScrollPane.setMinimumSize(size1);
        jScrollPane.setMaximumSize(size1);
        jScrollPane.setSize(size1);

        jScrollPane.setOpaque(false);

        // Later pages only grow the grid inside the popup that is already showing.
        if (searchIndex == 1)
            show(parentJpanel, (int) x, (int) y);


    }

    /**
     * Besides the base cleanup, also notifies the title panel through hideGroupPop.
     */
    @Override
    public void onDestroy(Object frame) {
        super.onDestroy(frame);
        parentJpanel.hideGroupPop();
    }

    /**
     * A 70x110 tile with a 64x64 picture above the name.
     */
    public class GroupMemberHolder extends JPanel {
        JLabel name = new JLabel();
        ImageJpanelNew icon = new ImageJpanelNew();
        ImChatGroupMember imChatGroupMember;

        public GroupMemberHolder() {
            setLayout(new MigLayout("insets 5", "[center]", "center"));
            setBackground(ViewConstant.backColor);
            initView();
        }

        private void initSize() {
            Dimension size = new Dimension(w, h);
            setPreferredSize(size);
            setSize(size);
        }

        private void initView() {
            initSize();

            add(icon, "wrap,w 64!,h 64!");
            add(name, "gaptop 5");

            name.setFont(ViewConstant.FONT_14);
            name.setForeground(ViewConstant.COLOR_666666);

            initListener();
        }


        private void initListener() {

        }

        public void initData(final ImChatGroupMember imChatGroupMember) {
            this.imChatGroupMember = imChatGroupMember;
            if (imChatGroupMember == null) return;

            if (StringUtils.isNullOrEmpty(imChatGroupMember.truename)) {
                name.setText(null);
            } else {
                name.setText(imChatGroupMember.truename);
            }

            String logoUrl;

            // The tile kind is chosen by userid. "add" and "delete" tiles get a gray border, and a
            // single click on the picture hides this popup before opening the add-member or
            // remove-member dialog.
            if ("add".equals(imChatGroupMember.userid)) {  //好友id为add时
                logoUrl = ViewConstant.ICON_GROUPJPOPUP_ADD;
                icon.setBorder(new LineBorder(Color.gray));

                icon.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        MainJFrame_MainJPanel_ChatJPanel_GroupJPopup.this.setVisible(false);

                        ViewCommand.getInstance().MainJFrame_new_ShowAddGroupMemberDialog(chatList);
                    }
                });
            } else if ("delete".equals(imChatGroupMember.userid)) {
                logoUrl = ViewConstant.ICON_GROUPJPOPUP_DELETE;
                icon.setBorder(new LineBorder(Color.gray));

                icon.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        MainJFrame_MainJPanel_ChatJPanel_GroupJPopup.this.setVisible(false);
                        ViewCommand.getInstance().MainJFrame_new_ShowDeleteGroupMemberDialog(chatList);
                    }
                });
            } else {
                // Member tiles react to a double click anywhere on the tile: the popup hides and
                // the member, converted by BeanUtils, goes to the add-contact view.
                logoUrl = ViewConstant.PERSONAL_BIG_ICON;

                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (e.getClickCount() == 2) { // 代表双击事件
                            MainJFrame_MainJPanel_ChatJPanel_GroupJPopup.this.setVisible(false);
                            ViewCommand.getInstance().MainJFrame_new_addContact(BeanUtils.imChatGroupMember2Contacts(imChatGroupMember));
                        }
                    }
                });
            }

            // The picture loads logourl at the chat-list icon size, falling back to the icon
            // chosen above for the tile kind.
            new ImageLoaderForPanelNew()
                    .setDefaultImage(logoUrl, ViewConstant.SIZE_PIC_CHAT_List_ICON, ViewConstant.SIZE_PIC_CHAT_List_ICON)
                    .setImageSize(ViewConstant.SIZE_PIC_CHAT_List_ICON, ViewConstant.SIZE_PIC_CHAT_List_ICON)
                    .display(icon, imChatGroupMember.logourl);
        }
    }
}
