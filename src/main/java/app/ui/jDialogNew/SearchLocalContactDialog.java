/*
 * Shows a modal dialog that searches locally stored contacts and chat groups and opens the one the
 * user double-clicks. Pressing Enter in the inner SearchLocalContact bar or clicking its icon
 * calls startSearch. That method clears the list for empty input, or starts a SearchLocalTask that
 * queries BaseDao off the event thread and merges contacts and groups into one Contacts list. The
 * task's done method passes the list to refreshList, which refills the chatListModel backing
 * chatList. A double click disposes the dialog and hands the selected entry to ViewCommand.
 */
package app.ui.jDialogNew;

import app.App;
import app.ZenneVia.ViewCommand;
import app.ui.ViewConstant;
import app.ui.jListjPanel.SearchLocalBuddyListItemJpanel;
import app.ui.widget.CustomJList;
import app.utils.StringUtils;
import app.utils.StyleUtils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Contacts;
import app.telvivel.bean.ImChatGroup;
import app.telvivel.bean.ImContact;
import app.telvivel.sqlite.dao.BaseDao;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class SearchLocalContactDialog extends JDialog {

    /**
     * Dialog width is the message/address panel width plus 50; it also sets the dialog's x offset
     * and the search bar width (w - 20).
     */
    public int w = ViewConstant.SIZE_MESSAGE_AND_ADDRESS_WIDTH + 50;
    public int h = ViewConstant.SIZE_MAIN_WINDOW_HEIGHT;

    // 主面板
    JPanel mainPanel = new JPanel();

    JList<Contacts> chatList;
    DefaultListModel<Contacts> chatListModel;

    public SearchLocalContactDialog(final JFrame fatherWindow) {

        super(fatherWindow, true);

        initSelf();

        initView();
    }

    private void initSelf() {

        setTitle("搜索好友");
        setIconImage(IconUtils.getImageResource("search_contacts.png"));
        setResizable(false);
        // 设置窗口位置
        Point location = App.getInstance().getMainWindow().getLocation();
        // Places the dialog right of the main window at x = main x + w + 50 and the same y; e.g. w
        // 350 and a main window at (100, 80) give (500, 80).
        this.setLocation(new Point(location.x + w + 50, location.y));
        // 设置closeable
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // 设置窗口大小
        Dimension size = new Dimension(w, h);
        this.setPreferredSize(size);
        this.setSize(size);

        this.setBackground(ViewConstant.backColor);

        // Pins preferred, minimum, maximum and current size of the main panel to the dialog size,
        // so the layout cannot stretch or shrink it.
        mainPanel.setPreferredSize(size);
        mainPanel.setMinimumSize(size);
        mainPanel.setMaximumSize(size);
        mainPanel.setSize(size);

        mainPanel.setBackground(ViewConstant.backColor);
    }

    private void initView() {
        // One centered growing column; rows are the search bar fixed at 50 px, the separator, then
        // the list taking the remaining height.
        mainPanel.setLayout(new MigLayout("insets 0", "[center,grow]", "[center,50]0[]0[grow]"));

        SearchLocalContact searchTitle = new SearchLocalContact();
        mainPanel.add(searchTitle, "grow,wrap");

        JSeparator jSeparator = new JSeparator();
        mainPanel.add(jSeparator, "gapleft 10,gapright 10,grow,wrap");

        chatList = new CustomJList<>();

        chatListModel = new DefaultListModel<>();
        chatList.setModel(chatListModel);
        // Each Contacts entry is painted by SearchLocalBuddyListItemJpanel instead of the default
        // text renderer.
        chatList.setCellRenderer(new SearchLocalBuddyListItemJpanel());

        JScrollPane messageAndAddressScrollPane = new JScrollPane(chatList);
        StyleUtils.initMessageAndAddressScrollPaneStyle(messageAndAddressScrollPane, chatList);
        mainPanel.add(messageAndAddressScrollPane, "grow");

        add(mainPanel);


        //双击事件-关闭窗口并打开所选联系人
        chatList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only double clicks act; the row under the pointer is selected first so
                // getSelectedValue returns it rather than an earlier selection.
                if (e.getClickCount() == 2) {
                    chatList.setSelectedIndex(chatList.locationToIndex(e.getPoint()));
                    SearchLocalContactDialog.this.dispose();
                    ViewCommand.getInstance().MainJFrame_new_addContact(chatList.getSelectedValue());
                }
            }
        });
    }

    /**
     * Called on the event thread from the search bar; null or empty input clears the results at
     * once without querying.
     */
    private void startSearch(String word) {

        if (StringUtils.isNullOrEmpty(word)) {
            chatListModel.clear();
            return;
        }

        try {
            // A new worker per search, since a SwingWorker instance can execute only once.
            SearchLocalTask searchTask = new SearchLocalTask(word);
            searchTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class SearchLocalTask extends SwingWorker<List<Contacts>, Void> {

        private String key;

        public SearchLocalTask(String key) {
            this.key = key;
        }

        @Override
        protected List<Contacts> doInBackground() throws Exception {
            if (StringUtils.isNullOrEmpty(key)) {
                return null;
            }

            List<Contacts> contactsList = new ArrayList<>();
            // The trimmed key is used for both the contact and the group query, so surrounding
            // spaces do not change the matches.
            List<ImContact> contactList = BaseDao.getImChatDao().searchImcontact(key.trim());
            for (int i = 0; i < contactList.size(); i++) {
                ImContact imContact = contactList.get(i);
                // Only the first contact gets flag "1" and the rest "0"; groups repeat this, so 3
                // contacts and 2 groups yield flags 1,0,0,1,0 with contacts first.
                if (i == 0) {

                    contactsList.add(new Contacts("联系人", "1", imContact.logourl, imContact.truename, imContact.imusername, "", imContact.city,
                            imContact.OrgName, imContact.Phone, imContact.Officeemail));
                } else {
                    contactsList.add(new Contacts("联系人", "0", imContact.logourl, imContact.truename, imContact.imusername, "", contactList.get(i).city,
                            imContact.OrgName, imContact.Phone, imContact.Officeemail));
                }
            }

            // Groups are queried with an empty first argument and appended after all contacts;
            // their entries carry serverid and null org, phone and email.
            List<ImChatGroup> groupsList = BaseDao.getImChatDao().getListChatGroup("", key.trim());

            for (int i = 0; i < groupsList.size(); i++) {
                if (i == 0) {
                    contactsList.add(new Contacts("群组", "1", groupsList.get(i).logourl, groupsList.get(i).name, "", groupsList.get(i).serverid, "", null, null, null));
                } else {
                    contactsList.add(new Contacts("群组", "0", groupsList.get(i).logourl, groupsList.get(i).name, "", groupsList.get(i).serverid, "", null, null, null));
                }
            }

            return contactsList;
        }

        @Override
        protected void done() {
            try {
                List<Contacts> imContacts = get();
                refreshList(imContacts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the whole model with the given entries in their order.
     */
    private void refreshList(List<Contacts> imContacts) {
        chatListModel.clear();
        if (chatList == null) {
            return;
        }

        for (Contacts imContact : imContacts) {
            chatListModel.addElement(imContact);
        }
    }






    //核心搜索
    public class SearchLocalContact extends JPanel
    {

        /**
         * The search bar is 20 px narrower than the dialog and fixed at the search height.
         */
        public SearchLocalContact() {
            final Dimension size = new Dimension(w - 20, ViewConstant.SIZE_SEARCH_HEIGHT);
            setPreferredSize(size);
            setMinimumSize(size);
            setMaximumSize(size);
            setSize(size);


            // 创建一个X轴的BoxLayout布局管理器
            BoxLayout boxLayout = new BoxLayout(this, BoxLayout.X_AXIS);
            setLayout(boxLayout);

            setBackground(ViewConstant.backColor);


            final JTextField edit = new JTextField(" ");
            edit.setBorder(new EmptyBorder(0, 0, 0, 0));
            add(edit);


            /** 添加搜索按钮 **/
            JLabel searchOrClear = new JLabel();
            searchOrClear.setIcon(IconUtils.getImageIconResource(ViewConstant.ICON_SEARCHTITLE_JPANEL_SEARCH));
            add(searchOrClear);
            searchOrClear.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    startSearch(edit.getText());

                }
            });

            // Enter runs the same search as the icon; other keys do nothing, so results change
            // only on an explicit search.
            edit.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER){
                        startSearch(edit.getText());
                    }
                }
            });
        }

    }

}
