/*
 * Shows a popup card with one user's details and lets the viewer close it, open a chat with that
 * user or send an add-buddy request. When the id equals the logged-in user's id, the card is
 * filled from the login data and both action buttons are hidden. Otherwise a SwingWorker checks
 * the local contact table, posts a DES-encrypted request, decrypts the reply and hands the first
 * returned ChatUser back on the event thread. The user field stays null until that worker
 * succeeds, and the send and addbuddy listeners do nothing while it is null. Opening a chat also
 * disposes the parent frame or dialog taken from the constructor arguments.
 */
package app.ui.JDialog;

import app.App;
import app.HttpApi.HttpApi;
import app.ZenneVia.BaseObservableN;
import app.ZenneVia.ViewCommand;
import app.bean.ChatUser;
import app.bean.ChatUsers;
import app.bean.LoginUserInfo;
import app.ui.ViewConstant;
import app.ui.componentview.UserDetailPanel;
import app.ui.interf.BaseJPopupMenu;
import app.ui.toast.Toast;
import app.ui.widget.allBorder.ShadowBorder;
import app.utils.DESUtils;
import app.utils.LogManagerControl;
import app.utils.StringUtils;
import app.utils.Utils;
import app.dalbeTor.IconUtils;
import app.dalbeTor.JViewUtils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.Contacts;
import app.telvivel.bean.ImContact;
import app.telvivel.command.Command;
import app.telvivel.comment.ChatInit;
import app.telvivel.netty.ChatService;
import app.telvivel.sqlite.dao.BaseDao;

import com.google.gson.Gson;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.json.JSONObject;

public class UserDetailDialog extends BaseJPopupMenu {
    private String id;
    /**
     * Panel holding the detail fields and the close, send and addbuddy controls; its preferred
     * size also fixes the size of this popup.
     */
    private UserDetailPanel content =new UserDetailPanel();

    /**
     * The optional first element of args names the window to dispose once a chat is opened from
     * this card.
     */
    public UserDetailDialog(String id, Object... args) {
        initArgs(args);
        this.id = id;
        setOpaque(true);
        // Preferred, minimum, maximum and actual size are all set to the panel's preferred size,
        // so layout can neither grow nor shrink the popup.
        Dimension size = content.getPreferredSize();
        setSize(size);
        setMaximumSize(size);
        setMinimumSize(size);
        setPreferredSize(size);
        JPanel root = new JPanel();
        root.add(content);
        root.setOpaque(true);
        root.setBackground(ViewConstant.backColor);
        root.setBorder(BorderFactory.createEmptyBorder());
        setBorder(BorderFactory.createEmptyBorder());
        content.setBorder(ShadowBorder.newBuilder()
                .shadowColor(new Color(190, 190, 190))
                .top()
                .shadowAlpha(0.8f)
                .shadowSize(6).build());
        this.add(root, BorderLayout.CENTER);
        initListener();
        // Both buttons are made visible first; only the own-profile branch below and the worker's
        // friend check hide them again.
        if (!content.addbuddy.isVisible()) {
            content.addbuddy.setVisible(true);
        }
        if (!content.send.isVisible()) {
            content.send.setVisible(true);
        }
        //判断是否是自己
        try {
            // The numeric id is turned into a String with + "" so it can be compared with the
            // String id. Any exception here, such as missing login data, falls to the catch and
            // loads the card from the server instead.
            String meId = App.getInstance().getUserInfo().getData().getId() + "";
            if (meId.equals(id)) {
                // The own card is built from login data only, and the user field stays null, so
                // send and addbuddy would do nothing even if they were shown.
                ChatUser user = new ChatUser();
                LoginUserInfo.DataBean data = App.getInstance().getUserInfo().getData();
                user.TrueName = data.getName();
                user.LogoUrl = data.getImgUrl();
                user.OrgName = data.getDepartmentName();
                user.CityName = data.getCity();
                user.Phone = data.getMobile();
                user.Officeemail = data.getEmail();
                content.initData(user);
                content.addbuddy.setVisible(false);
                content.send.setVisible(false);
            } else {
                new getUserDetailWorker().execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
            new getUserDetailWorker().execute();
        }

    }

    /**
     * Only args[0] is read. A JFrame is kept unless it is the app's main window, which is dropped
     * so that opening a chat never disposes it. Any other value is cast to JDialog, and a null
     * first element leaves both fields null.
     */
    private void initArgs(Object... args) {
        if (args == null || args.length == 0) {
            return;
        }
        if (args[0] instanceof JFrame) {
            fatherFShowBeClose = (JFrame) args[0];
            if (fatherFShowBeClose == App.getInstance().getMainWindow()) {
                fatherFShowBeClose = null;
            }
        } else {
            fatherDShowBeClose = (JDialog) args[0];
        }
    }

    /**
     * At most one of these two fields is set; the send listener disposes whichever one is non-null
     * after opening the chat.
     */
    private JFrame fatherFShowBeClose;
    private JDialog fatherDShowBeClose;

    private void initListener() {
        content.close.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                setVisible(false);
            }
        });
        content.send.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Nothing to open until the worker has brought the user's details.
                if (user == null) {
                    return;
                }
                // The popup is emptied and hidden first. The loaded ChatUser is then wrapped in a
                // ChatList and a Contacts object, and that Contacts is passed to
                // MainJFrame_new_addContact.
                removeAll();
                setVisible(false);
                ChatList chatList = new ChatList(user);
                Contacts contacts = new Contacts(chatList);
                ViewCommand.getInstance().MainJFrame_new_addContact(contacts);
                if (fatherFShowBeClose != null) {
                    fatherFShowBeClose.dispose();
                }
                if (fatherDShowBeClose != null) {
                    fatherDShowBeClose.dispose();
                }
            }
        });
        content.addbuddy.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (user == null) {
                    return;
                }
                // The request is built as a key/value map. Command.getCommand picks the command
                // from the "command" entry, and makeChat turns the map into a Chat. Both
                // msgContent and sendto hold the getQianZhui() value followed by the user's
                // SoufunName.
                HashMap<String, String> map = new HashMap<>();
                map.put("command", "addbuddy");
                map.put("message", "我的好友");
                map.put("msgContent", ChatInit.getQianZhui() + user.SoufunName);
                map.put("sendto", ChatInit.getQianZhui() + user.SoufunName);
                Command command = Command.getCommand(map.get("command"));
                Chat chat = command.makeChat(map);
                // The reply handler is registered for this chat before sendSocketMessage is called
                // at the end of this listener.
                BaseObservableN.addInstructionHandler(chat, new BaseObservableN.InstructionHandler() {
                    @Override
                    public void startInstruction(Chat data) {

                        // The reply message is read as a comma-separated pair: split[0] becomes
                        // the contact's group id and split[1] is a status code. Codes "1" and "4"
                        // save the contact locally and close the popup; "2", "3", "0", "-1" and
                        // any other code only show a toast and return, leaving the popup open. For
                        // example, "12,1" saves the contact with contact_group_id "12".
                        String[] split = data.message.split(",");
                        if (split != null && split.length >= 2) {
                            if ("1".equals(split[1]) || "4".equals(split[1])) {
                                ImContact contact = new ImContact();
                                contact.imusername = ChatInit.getQianZhui() + user.SoufunName;
                                contact.nickname = user.TrueName;
                                contact.city = user.CityName;
                                contact.logourl = user.LogoUrl;
                                contact.truename = user.TrueName;
                                contact.contact_group_id = split[0];
                                contact.userid = user.SoufunId;
                                Toast.showTost(500, "添加成功", StringUtils.getCenterPoint());
                                BaseDao.getImChatDao().insertContact(contact);
                            } else if ("2".equals(split[1])) {
                                Toast.showTost(500, "添加好友人数已经达到300人上限，不能继续添加", getLocationOnScreen());
                                return;
                            } else if ("3".equals(split[1])) {
                                Toast.showTost(500, "对方拒绝添加好友", StringUtils.getCenterPoint());
                                return;
                            } else if ("0".equals(split[1])) {
                                Toast.showTost(500, "添加失败", StringUtils.getCenterPoint());
                                return;
                            } else if ("-1".equals(split[1])) {
                                Toast.showTost(500, "添加失败", StringUtils.getCenterPoint());
                                return;
                            } else {
                                Toast.showTost(500, "添加失败", StringUtils.getCenterPoint());
                                return;
                            }
                        } else {
                            Toast.showTost(500, "添加失败", StringUtils.getCenterPoint());
                        }
                        // Reached only after status "1" or "4", or when the message has fewer than
                        // two comma-separated parts.
                        setVisible(false);
                    }

                    @Override
                    public void endInstruction(Chat data) {
                    }
                });
                ChatService.getInstance().sendSocketMessage(chat.getString());
            }
        });
    }

    //判断id是否已经是好友
    private boolean isMyFriend(String id) {
        List<ImContact> imContacts = BaseDao.getImChatDao().selectContact(id, null);
        if (imContacts == null || imContacts.size() <= 0) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Runs the lookup off the event thread. doInBackground returns either a ChatUser or a String
     * error message, and done() tells them apart by type.
     */
    class getUserDetailWorker extends SwingWorker {
        @Override
        protected Object doInBackground() throws Exception {
            try {

                // An empty id returns the error text without any network call.
                if (StringUtils.isNullOrEmpty(id)) {
                    return "请求失败";
                }
                // The id is looked up with the getQianZhui() value in front, added only if it is
                // not already there. A match hides addbuddy, and that change is pushed onto the
                // event thread because this code runs in the background.
                if (isMyFriend(id.startsWith(ChatInit.getQianZhui()) ? id : ChatInit.getQianZhui() + id)) {
                    Utils.runInEDTThread(new Runnable() {
                        @Override
                        public void run() {
                            content.addbuddy.setVisible(false);
                        }
                    });
                }
                // The parameters are serialized to JSON, DES-encrypted with the same key string
                // that later decrypts the reply, and sent as the single form field
                // OAInterEncryptPara.
                HashMap<String, String> map = new HashMap<>();
                map.put("SoufunNames", id);
                map.put("username", "demo_user");
                map.put("pwd", "PASSWORD_PLACEHOLDER");
                map.put("token", App.getInstance().token);
                map.put("resourceId", App.getInstance().getUserInfo().getData().getId() + "");
                String jsonData = new Gson().toJson(map);
                Map<String, String> encryptMap = new HashMap<>();
                // If encryption throws, the error is only printed and the post still goes out with
                // an empty map.
                try {
                    String encryptData = DESUtils.encrypt(jsonData, "YOUR_KEY");
                    encryptMap.put("OAInterEncryptPara", encryptData);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // The reply is JSON whose OAInterEncrypt field holds the encrypted ChatUsers
                // payload. Any failure from here on, such as bad JSON or a missing field, lands in
                // the outer catch and yields the generic error text.
                String result = HttpApi.postRequestByGBK("https://api.chatapp.example/platform/app/im/UserDetailsAct.do?method=getLotUserDetail", encryptMap);

                JSONObject jsonObject = new JSONObject(result);
                String oaInterEncrypt = jsonObject.getString("OAInterEncrypt");
                String result_login = DESUtils.decrypt(oaInterEncrypt, "YOUR_KEY");

                ChatUsers chatUsers = new Gson().fromJson(result_login, ChatUsers.class);
                // IsSuccess "0" means the server reported an error, and its ErrMsg becomes the
                // result. Otherwise only the first entry of the data list is used, and an empty
                // list gives the generic error text.
                if ("0".equals(chatUsers.IsSuccess)) {//发生错误
                    return chatUsers.ErrMsg;
                } else {
                    if (chatUsers.getData().size() > 0) { //成功发现用户
                        ChatUser user = chatUsers.getData().get(0);
                        LogManagerControl.ShowLog("个人详情页：", user.toString());
                        // Loading the logo into the image cache happens here on the background
                        // thread, looked up at 130x130. A caching failure is only printed, and the
                        // user is still returned.
                        if (!StringUtils.isNullOrEmpty(user.LogoUrl)) {
                            Dimension dimension = new Dimension(130, 130);
                            Image img = IconUtils.getImageByCache(user.LogoUrl,
                                    dimension);
                            if (img == null) {//加入缓存
                                try {
                                    IconUtils.setImageCache(user.LogoUrl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return user;
                    } else {
                        return "请求失败";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "请求失败";
        }

        @Override
        protected void done() {
            try {
                Object o = get();
                if (o != null && o instanceof ChatUser) {
                    user = (ChatUser) o;
                    content.initData(user);
                } else {
                    JOptionPane.showMessageDialog(UserDetailDialog.this, o.toString());
                    setVisible(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onDestroy(Object frame) {
        // After the base cleanup, removeAllListenersByJCompent is applied to the content panel.
        super.onDestroy(frame);
        JViewUtils.removeAllListenersByJCompent(content);
    }

    /**
     * Null until the worker succeeds, and it stays null on the user's own card.
     */
    private ChatUser user;

    public UserDetailPanel getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public ChatUser getUser() {
        return user;
    }
}
