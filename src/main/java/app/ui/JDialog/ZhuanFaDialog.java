/*
 * Forwards an existing chat message to a conversation picked from a modal list. The list starts
 * with recent conversations read from the chat table. Typing in the search field replaces it with
 * matching local contacts and groups, and emptying the field brings the recent list back. Both
 * lists go through one DefaultListModel that is cleared and refilled on each change. Clicking a
 * row asks for confirmation, then builds a new Chat from the original message aimed at that row,
 * stores it in the background, sends it over the socket and posts a FreashChat notice carrying it.
 */
package app.ui.JDialog;

import app.ZenneVia.ObserverCommandAll;
import app.ZenneVia.ViewObserver;
import app.ui.ViewConstant;
import app.ui.interf.BaseDialog;
import app.ui.jListjPanel.ContactListJpanel;
import app.ui.widget.CustomJList;
import app.utils.StyleUtils;
import app.utils.Utils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.Contacts;
import app.telvivel.bean.ImChatGroup;
import app.telvivel.bean.ImContact;
import app.telvivel.command.Command;
import app.telvivel.netty.ChatService;
import app.telvivel.sqlite.dao.BaseDao;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ZhuanFaDialog extends BaseDialog {
    private JPanel searchPanel;
    private JTextField searchFeild;
    private JLabel searchIconLabel;
    private JPanel recentTitlePanel;
    private JLabel recentTitleLabel;
    private JPanel mainPanel;
    private JScrollPane scrollPane;
    private JList jlist;

    /**
     * The message being forwarded; its command, msgContent, message, messagekey, purpose and icon
     * are copied into the new Chat.
     */
    private Chat chat;

    /**
     * initComponents already fills the list from the database during construction, before
     * initListener attaches the search and click listeners.
     */
    public ZhuanFaDialog(Frame owner, Chat chat) {
        super(owner);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);//自销毁
        this.setIconImage(IconUtils.getImageResource("chat_transfer.png"));
        this.chat = chat;
        initComponents();
        initListener();
    }

    private void initComponents() {
        searchPanel = new JPanel();
        searchFeild = new JTextField();
        searchIconLabel = new JLabel();
        recentTitlePanel = new JPanel();
        recentTitleLabel = new JLabel();
        mainPanel = new JPanel();
        scrollPane = new JScrollPane();
        jlist = new CustomJList();
        //======== this ========
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Modal, so showing the dialog blocks the caller until it is disposed.
        setModal(true);
        setTitle("转发");
        setResizable(false);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        //======== searchPanel ========
        {
            searchPanel.setSize(new Dimension(250, 40));
            searchPanel.setPreferredSize(new Dimension(250, 40));
            searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.X_AXIS));

            //---- searchFeild ----
            searchFeild.setSize(new Dimension(210, 40));
            searchFeild.setPreferredSize(new Dimension(210, 40));
            searchFeild.setBackground(new Color(0xefefef));
            searchFeild.setBorder(new EmptyBorder(5, 5, 5, 5));
            searchPanel.add(searchFeild);
            searchPanel.add(Box.createHorizontalGlue());

            //---- searchIconLabel ----
            searchIconLabel.setIcon(new ImageIcon(getClass().getResource("/res/image/iocns_01_05.png")));
            searchIconLabel.setSize(new Dimension(40, 40));
            searchIconLabel.setPreferredSize(new Dimension(40, 40));
            searchIconLabel.setBackground(new Color(0xefefef));
            searchPanel.add(searchIconLabel);
        }
        contentPane.add(searchPanel);

        JSeparator jSeparator = new JSeparator();
        jSeparator.setPreferredSize(new Dimension(this.getWidth(), 2));
        contentPane.add(jSeparator);

        //======== recentTitlePanel ========
        {
            recentTitlePanel.setMaximumSize(new Dimension(250, 40));
            recentTitlePanel.setLayout(new BorderLayout());

            //---- recentTitleLabel ----
            recentTitleLabel.setText("最近聊天");
            recentTitleLabel.setForeground(Color.gray);
            recentTitlePanel.add(recentTitleLabel, BorderLayout.CENTER);
        }
        contentPane.add(recentTitlePanel);
        contentPane.add(Box.createVerticalStrut(5));

        //======== mainPanel ========
        {
            // The list area is 60 pixels shorter than the dialog height set at the end of this
            // method, leaving room for the rows above it.
            mainPanel.setSize(new Dimension(250, ViewConstant.SIZE_MAIN_WINDOW_HEIGHT - 60));
            mainPanel.setPreferredSize(new Dimension(250, ViewConstant.SIZE_MAIN_WINDOW_HEIGHT - 60));
            mainPanel.setLayout(new BorderLayout());
            mainPanel.setBackground(ViewConstant.backColor);

            // ContactListJpanel draws each Contacts row; the click listener's hit test assumes
            // rows of SIZE_LISTVIEW_WIDTH by SIZE_LISTVIEW_HEIGHT.
            StyleUtils.initMessageAndAddressScrollPaneStyle(scrollPane, jlist);
            jlist.setCellRenderer(new ContactListJpanel());
            mainPanel.add(scrollPane, BorderLayout.CENTER);
        }
        contentPane.add(mainPanel);

        contentPane.add(Box.createVerticalGlue());
        setSize(250, ViewConstant.SIZE_MAIN_WINDOW_HEIGHT);
        setLocationRelativeTo(null);
        initRecentData(true);
    }

    /**
     * recentContactsList is loaded once and kept, so clearing the search shows it again without
     * another query. contactsList is rebuilt on every search, and both are shown through the
     * single model.
     */
    private List<Contacts> recentContactsList = new ArrayList<>();
    private List<Contacts> contactsList = new ArrayList<>();
    private DefaultListModel model = new DefaultListModel();
    private String searchWord;

    /**
     * With isFirst true, every conversation from the chat table is appended to recentContactsList.
     * With false, the list already loaded is shown again as it is.
     */
    private void initRecentData(boolean isFirst) {
        recentTitlePanel.setVisible(true);
        if (isFirst) {
            List<ChatList> allList = BaseDao.getChatDao().getAllList();
            for (ChatList list : allList) {
                if ("待办提醒".equals(list.msgContent) && "系统通知".equals(list.showname)) {
                    //待办提醒群组不包含在内
                    continue;
                }
                // Each row is built from the conversation's icon, showname, tousername and
                // houseid; the conversation whose msgContent is "待办提醒" and showname "系统通知" was
                // skipped above.
                recentContactsList.add(new Contacts("", "0", list.icon, list.showname, list.tousername, list.houseid, "", null, null, null));
            }
        }
        model.clear();
        for (Contacts contacts : recentContactsList) {
            model.addElement(contacts);
        }
        jlist.setModel(model);
    }

    //搜索自己好友
    private void searchLocalContact(String username) {
        // Matching contacts come first, then matching groups. Group rows put an empty string and
        // the group's serverid in the same argument slots where contact rows put imusername and an
        // empty string.
        recentTitlePanel.setVisible(false);
        contactsList.clear();
        List<ImContact> contactList = BaseDao.getImChatDao().searchImcontact(username);
        for (int i = 0; i < contactList.size(); i++) {
            ImContact imContact = contactList.get(i);
            contactsList.add(new Contacts("", "0", imContact.logourl, imContact.truename, imContact.imusername, "", imContact.city, imContact.OrgName, imContact.Phone, imContact.Officeemail));
        }
        List<ImChatGroup> groupsList = BaseDao.getImChatDao().getListChatGroup("", username);
        for (int i = 0; i < groupsList.size(); i++) {
            ImChatGroup imChatGroup = groupsList.get(i);
            contactsList.add(new Contacts("", "0", imChatGroup.logourl, imChatGroup.name, "", imChatGroup.serverid, "", null, null, null));
        }
        model.clear();
        for (Contacts contacts : contactsList) {
            model.addElement(contacts);
        }
        jlist.setModel(model);
    }

    private void initListener() {
        // insertUpdate always searches with the new text. removeUpdate returns to the recent list
        // once the field is empty and searches otherwise. changedUpdate reports only attribute
        // changes, which a plain text field does not make, so it is left empty.
        searchFeild.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                searchWord = searchFeild.getText();
                searchLocalContact(searchWord);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                if (searchFeild.getText() == null || searchFeild.getText().length() == 0) {
                    searchWord = null;
                    initRecentData(false);
                } else {
                    searchWord = searchFeild.getText();
                    searchLocalContact(searchWord);
                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        jlist.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // locationToIndex returns -1 only for an empty list; otherwise it returns the
                // nearest row even for a click below the last one, which is why the point is
                // checked against the row bounds next.
                int index = jlist.locationToIndex(e.getPoint());
                if (index == -1) {
                    return;
                }
                Contacts at = (Contacts) model.getElementAt(index);
                if (at == null) {
                    return;
                }
                Point ePoint = e.getPoint();
                Point point = jlist.indexToLocation(index);
                int w = ViewConstant.SIZE_LISTVIEW_WIDTH;
                int h = ViewConstant.SIZE_LISTVIEW_HEIGHT;
                // A click counts only inside the row's box, from its top-left corner out by the
                // fixed cell width and height; clicks in empty space below the last row return
                // here.
                if (ePoint.x >= point.x && ePoint.x <= point.x + w && ePoint.y >= point.y && ePoint.y <= point.y + h) {
                } else {
                    return;
                }
                // The target's cached 48x48 icon is shown in the confirm box when present; without
                // it, a null icon makes JOptionPane use the default question icon.
                Image imageCache = IconUtils.getImageByCache(at.icon, new Dimension(48, 48));
                int i = -1;
                String tempplate = "<html><p><font color='#838383'>确定发送给&nbsp;&nbsp;</font><font color='#333333'>%s</font><font color='#838383'>&nbsp;?</font></p></html>";
                if (imageCache != null) {
                    ImageIcon icon = new ImageIcon(imageCache);
                    i = JOptionPane.showConfirmDialog(jlist, String.format(tempplate, at.name), "转发", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon);
                } else {
                    i = JOptionPane.showConfirmDialog(jlist, String.format(tempplate, at.name), "转发", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
                }
                // Only OK forwards; Cancel or closing the box leaves the dialog open for another
                // pick.
                if (i == JOptionPane.OK_OPTION) {
                    dispose();
                    //通过转发的消息内容，构建新的chat
                    HashMap<String, String> map = new HashMap<>();
                    // Only isComMsg, houseid and sendto come from the clicked row; the rest is
                    // copied from the original chat. Command.getCommand(chat) picks the command
                    // from the original message, so that command's makeChat builds the new Chat.
                    map.put("isComMsg", "0");
                    map.put("houseid", at.houseid);
                    map.put("sendto", at.imusername);
                    map.put("command", chat.command);
                    map.put("msgContent", chat.msgContent);
                    map.put("message", chat.message);
                    map.put("messagekey", chat.messagekey);
                    map.put("purpose", chat.purpose);
                    map.put("icon", chat.icon);
                    Command command = Command.getCommand(chat);
                    final Chat makeChat = command.makeChat(map);
                    // The database insert runs on another thread while the socket send happens
                    // right away on this one, so the order of the two is not fixed.
                    Utils.runInAsynThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseDao.getChatDao().insertToIM(makeChat, true, true);
                        }
                    });
                    ChatService.getInstance().sendSocketMessage(makeChat.getString());

                    // FreashChat carries the new Chat in its object field when it is passed to
                    // ViewObserver's setData.
                    ObserverCommandAll.FreashChat.object = makeChat;
                    ViewObserver.getInstance().setData(ObserverCommandAll.FreashChat);
                }
            }
        });
    }
}
