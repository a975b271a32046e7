/*
 * Shows a modal dialog that searches users on a remote server by name, lists the hits, previews a
 * user on hover and opens one on double click. Pressing Enter in the SearchNetContact bar or
 * clicking its icon calls startSearch, which starts a SearchTask. The task builds request
 * parameters, encrypts them with DESUtils, posts them through HttpApi, then decrypts the reply and
 * parses it into ChatSearchInfo. Its done method has cacheNetContacts store the hits in OSCache on
 * another thread and has refreshList fill chatListModel. The hover handler keeps one
 * UserDetailDialog reference in userDetailDialog and swaps it when the pointer reaches a different
 * user.
 */
package app.ui.jDialogNew;

import app.App;
import app.HttpApi.HttpApi;
import app.ZenneVia.ViewCommand;
import app.bean.ChatSearchInfo;
import app.ixvoVo.OSCache;
import app.ui.JDialog.UserDetailDialog;
import app.ui.ViewConstant;
import app.ui.jListjPanel.SearchNetBuddyListItemJpanel;
import app.ui.widget.CustomJList;
import app.utils.DESUtils;
import app.utils.StringUtils;
import app.utils.StyleUtils;
import app.utils.Utils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Contacts;
import app.telvivel.bean.ImContact;

import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

import org.json.JSONObject;

public class SearchNetContactDialog extends JDialog {

    /**
     * 1-based page number; the request offset is (searchIndex - 1) * 20, so page 1 starts at 0 and
     * page 3 at 40.
     */
    int searchIndex = 1;

    public int w = ViewConstant.SIZE_MESSAGE_AND_ADDRESS_WIDTH + 50;
    public int h = ViewConstant.SIZE_MAIN_WINDOW_HEIGHT;

    // 主面板
    JPanel mainPanel = new JPanel();

    JList<ChatSearchInfo.ChatSearchInfoUser> chatList;
    DefaultListModel<ChatSearchInfo.ChatSearchInfoUser> chatListModel;


    //用户详情
    UserDetailDialog userDetailDialog;




    /**
     * Kept as a field so the hover handler can subtract the vertical scroll bar width from the row
     * width.
     */
    JScrollPane messageAndAddressScrollPane;

    public SearchNetContactDialog(final JFrame fatherWindow) {

        super(fatherWindow, true);

        initSelf();

        initView();
    }

    private void initSelf() {

        setTitle("搜索好友");
        setResizable(false);
        // 设置窗口位置
        Point location = App.getInstance().getMainWindow().getLocation();
        // Places the dialog right of the main window at x = main x + w + 50 and the same y.
        this.setLocation(new Point(location.x + w + 50, location.y));
        // 设置closeable
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        setIconImage(IconUtils.getImageResource("search_contacts.png"));

        // 设置窗口大小
        Dimension size = new Dimension(w, h);
        this.setPreferredSize(size);
        this.setSize(size);

        this.setBackground(ViewConstant.backColor);

        mainPanel.setPreferredSize(size);
        mainPanel.setSize(size);

        mainPanel.setBackground(ViewConstant.backColor);
    }

    private void initView() {
        // One centered growing column; rows are the 50 px search bar, the separator, then the list
        // filling the remaining height.
        mainPanel.setLayout(new MigLayout("insets 0", "[center,grow]", "[center,50]0[]0[grow]"));

        SearchNetContact searchTitle = new SearchNetContact();
        mainPanel.add(searchTitle, "grow,wrap");

        JSeparator jSeparator = new JSeparator();
        mainPanel.add(jSeparator, "gapleft 10,gapright 10,grow,wrap");

        chatList = new CustomJList<>();
        messageAndAddressScrollPane = new JScrollPane(chatList);

        chatListModel = new DefaultListModel<>();
        chatList.setCellRenderer(new SearchNetBuddyListItemJpanel());
        chatList.setModel(chatListModel);


        StyleUtils.initMessageAndAddressScrollPaneStyle(messageAndAddressScrollPane, chatList);
        mainPanel.add(messageAndAddressScrollPane, "grow");

        add(mainPanel);



        chatList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // The selected ChatSearchInfoUser is wrapped in a Contacts before going to the
                    // main frame, after the dialog is disposed.
                    chatList.setSelectedIndex(chatList.locationToIndex(e.getPoint()));
                    SearchNetContactDialog.this.dispose();
                    ViewCommand.getInstance().MainJFrame_new_addContact(new Contacts(chatList.getSelectedValue()));
                }
            }
        });

        chatList.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {

                Point ePoint = e.getPoint();

                // JList returns -1 only for an empty list; for a point below the last row it
                // returns the nearest row, which is why the bounds check below is needed.
                int index = chatList.locationToIndex(ePoint);
                if (index == -1) {
                    return;
                }

                Point point = chatList.indexToLocation(index);
                if (point == null) {
                    return;
                }

                // Row hit box is the dialog width minus the scroll bar width by the fixed item
                // height; e.g. w 350, bar 10 and height 60 give a 340 x 60 box from the row's
                // top-left.
                int ww = w - messageAndAddressScrollPane.getVerticalScrollBar().getWidth();
                int hh = ViewConstant.SIZE_LISTVIEW_HEIGHT;

                // 检测鼠标所在位置是否属于item
                if (ePoint.x >= point.x
                        && ePoint.x <= point.x + ww
                        && ePoint.y >= point.y
                        && ePoint.y <= point.y + hh) {

                    ChatSearchInfo.ChatSearchInfoUser at = chatListModel.getElementAt(index);
                    if (at == null) {
                        return;
                    }
                    // If the preview already shows this user (its id ends the username), further
                    // movement within the row does nothing, so the preview is not rebuilt on every
                    // mouse move.
                    if (userDetailDialog != null && at.username.endsWith(userDetailDialog.getId())) {
                        return;
                    }

                    // The old preview is emptied and hidden before a new one takes its place.
                    if (userDetailDialog != null) {
                        userDetailDialog.removeAll();

                        userDetailDialog.setVisible(false);
                    }
                    userDetailDialog = new UserDetailDialog(at.username,SearchNetContactDialog.this);

                    // Shown relative to the list, 20 px right of the pointer at its current
                    // height.
                    userDetailDialog.show(chatList, e.getX() + 20, e.getY());
                }
            }
        });


    }

    /**
     * Called on the event thread; null or empty input clears the results without a request.
     */
    private void startSearch(String word) {

        if (StringUtils.isNullOrEmpty(word)) {
            chatListModel.clear();
            return;
        }

        try {
            SearchTask searchTask = new SearchTask(word);
            searchTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    class SearchTask extends SwingWorker<ChatSearchInfo, Void> {

        private String key;

        public SearchTask(String key) {
            this.key = key;
        }

        @Override
        protected ChatSearchInfo doInBackground() throws Exception {

            // Request fields are the search text, the page offset, a page size of 20, fixed
            // username and pwd values, App's token and the signed-in user's id.
            HashMap<String, String> params = new HashMap<>();
            params.put("name", key);
            params.put("start", (searchIndex - 1) * 20 + "");
            params.put("limit", "20");
            params.put("username", "API_USERNAME_PLACEHOLDER");
            params.put("pwd", "API_PASSWORD_PLACEHOLDER");
            params.put("token", App.getInstance().token);
            params.put("resourceId", String.valueOf(App.getInstance().getUserInfo().getData().getId()));
             // The map is turned into JSON by Gson, encrypted and sent as the single form field
             // OAInterEncryptPara; if encryption throws, the error is printed and that field is
             // left out.
             String jsonData = new Gson().toJson(params);
            Map<String, String> encryptMap = new HashMap<String, String>();
            String encryptData = null;
            try {
                encryptData = DESUtils.encrypt(jsonData, "DES_KEY_PLACEHOLDER");
                encryptMap.put("OAInterEncryptPara", encryptData);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String url = "https://api.example/platform/app/im/UserDetailsAct.do?method=fuzzyQuery";

            // The reply must be JSON whose OAInterEncrypt string holds the encrypted payload; bad
            // JSON or a missing field throws here, and done then prints the failure.
            String result = HttpApi.postRequestByGBK(url, encryptMap);

            JSONObject jsonObject = new JSONObject(result);
            String oaInterEncrypt = jsonObject.getString("OAInterEncrypt");
            String result_login = DESUtils.decrypt(oaInterEncrypt, "DES_KEY_PLACEHOLDER");

            ChatSearchInfo chatSearchInfo = new Gson().fromJson(result_login, ChatSearchInfo.class);

            // No parsed object, no hit list or zero hits all return null, which done treats as a
            // signal to clear the list.
            if (chatSearchInfo == null || chatSearchInfo.getHits() == null || chatSearchInfo.getHits().size() == 0) {
                return null;
            }
            // Each hit with a non-empty logourl has its image cached through IconUtils while still
            // on the worker thread, before the list renders it.
            for (ChatSearchInfo.ChatSearchInfoUser chatSearchInfoUser : chatSearchInfo.getHits()) {
                if (!StringUtils.isNullOrEmpty(chatSearchInfoUser.logourl)) {
                    IconUtils.setImageCache(chatSearchInfoUser.logourl);
                }
            }
            return chatSearchInfo;
        }

        @Override
        protected void done() {
            // Runs on the event thread; errors from doInBackground resurface through get() and are
            // printed, leaving the list as it was.
            try {
                ChatSearchInfo chatSearchInfo = get();
                if (chatSearchInfo == null || chatSearchInfo.getHits() == null) {
                    chatListModel.clear();
                    return;
                }
                // Caching is started first but returns at once, so the list refresh is not delayed
                // by it.
                cacheNetContacts(chatSearchInfo.getHits());
                refreshList(chatSearchInfo.getHits());


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshList(List<ChatSearchInfo.ChatSearchInfoUser> searchInfoUsers) {
        chatListModel.clear();
        if (chatList == null) {
            return;
        }

        for (ChatSearchInfo.ChatSearchInfoUser searchInfoUser : searchInfoUsers) {
            chatListModel.addElement(searchInfoUser);
        }
    }

    /**
     * Runs on a separate thread via Utils.runInAsynThread. Each hit becomes an ImContact, with
     * username copied into userid and username and realname into truename and nickname. It is
     * stored in OSCache keyed by imusername, so a later hit with the same imusername replaces an
     * earlier one.
     */
    private void cacheNetContacts(final List<ChatSearchInfo.ChatSearchInfoUser> searchInfoUsers) {
        Utils.runInAsynThread(new Runnable() {
            @Override
            public void run() {
                for (ChatSearchInfo.ChatSearchInfoUser searchInfoUser : searchInfoUsers) {
                    ImContact imContact = new ImContact();
                    imContact.userid = searchInfoUser.username;
                    imContact.username = searchInfoUser.username;
                    imContact.logourl = searchInfoUser.logourl;
                    imContact.truename = searchInfoUser.realname;
                    imContact.nickname = searchInfoUser.realname;
                    imContact.imusername = searchInfoUser.imusername;

                    OSCache.getOSCacheInstance().setChatContactCache(imContact.imusername, imContact);
                }
            }
        });
    }




    //核心搜索
    public class SearchNetContact extends JPanel
    {

        public SearchNetContact() {
            // The search bar is 20 px narrower than the dialog and fixed at the search height.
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
            // The icon label acts as the search button, searching the field's current text on
            // click.
            searchOrClear.setIcon(IconUtils.getImageIconResource(ViewConstant.ICON_SEARCHTITLE_JPANEL_SEARCH));
            add(searchOrClear);
            searchOrClear.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    startSearch(edit.getText());

                }
            });

            // Enter triggers the same search as the icon; other keys do nothing, so nothing is
            // fetched while typing.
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
