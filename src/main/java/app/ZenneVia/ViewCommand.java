/*
 * Singleton facade that lets any code act on the main frame and left panel without holding
 * references to them. Most methods pass a target class, a method name and an argument array to
 * UiCommandManager.dealClassAndMethod, so each name string must match the target method exactly.
 * Deleting a group and adding a chat instead publish an ObserverCommandAll constant through
 * ViewObserver, with the payload stored in that constant's object field. Adding a contact turns it
 * into a Chat through Command, stores it in the background, switches to the message view and
 * publishes it for selection.
 */
package app.ZenneVia;

import app.ui.frame.MainJFrame_new;
import app.ui.jPanelNew.Main_leftJPanel;
import app.uicommand.UiCommandManager;
import app.utils.Utils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.Contacts;
import app.telvivel.command.Command;
import app.telvivel.sqlite.dao.BaseDao;

import java.util.HashMap;

public class ViewCommand {

    private static ViewCommand viewCommand = new ViewCommand();

    public static ViewCommand getInstance() {
        if (viewCommand == null) {
            viewCommand = new ViewCommand();
        }
        return viewCommand;
    }

    //主页面设置位置
    public void MainJFrame_new_subSetLocation(int x, int y) {
        // The ints are autoboxed to Integer to fit the Object array passed to the target method.
        Object[] objects = {x, y};
        UiCommandManager.getInstance().dealClassAndMethod(MainJFrame_new.class, "subSetLocation", objects);
    }

    //关闭
    public void MainJFrame_new_subClose() {
        UiCommandManager.getInstance().dealClassAndMethod(MainJFrame_new.class, "subClose", new Object[]{});
    }

    //最小化
    public void MainJFrame_new_subLittle() {
        UiCommandManager.getInstance().dealClassAndMethod(MainJFrame_new.class, "subLittle", new Object[]{});
    }

    //主view 聊天室变长
    public void MainJFrame_new_addMainJpanelWidth() {
        UiCommandManager.getInstance().dealClassAndMethod(MainJFrame_new.class, "addMainJpanelWidth", new Object[]{});
    }

    //主view 聊天室缩小
    public void MainJFrame_new_deleteMainJpanelWidth() {
        UiCommandManager.getInstance().dealClassAndMethod(MainJFrame_new.class, "deleteMainJpanelWidth", new Object[]{});
    }

    //刷新view
    public void MainJFrame_new_showMessageView() {
        UiCommandManager.getInstance().dealClassAndMethod(MainJFrame_new.class, "showMessageView", new Object[]{});
    }

    /**
     * 刷新contactView
     */
    public void MainJFrame_new_showContactView() {
        UiCommandManager.getInstance().dealClassAndMethod(MainJFrame_new.class, "showContactView", new Object[]{});
    }

    /**
     * 删除群聊天室
     */
    public void MainJFrame_new_delGroupMessage(Chat chat) {
        // Enum constants are single shared instances, so this payload stays until the next call
        // overwrites it; it is set just before observers are notified.
        ObserverCommandAll.DeleteGroupTalk.object = chat;
        ViewObserver.getInstance().setData(ObserverCommandAll.DeleteGroupTalk);
    }

    /**
     * 添加聊天聊天室
     */
    public void MainJFrame_new_addContact(Contacts contacts) {
        HashMap<String, String> hashMap = new HashMap<>();
        // Contacts of type "群组" become a group chat addressed by houseid with an empty sendto; all
        // others become a one-to-one chat to imusername carrying the display name.
        if ("群组".equals(contacts.type)) {
            hashMap.put("command", "group_chat");
            hashMap.put("message", "");
            hashMap.put("houseid", contacts.houseid);
            hashMap.put("sendto", "");
        } else {
            hashMap.put("command", "chat");
            hashMap.put("message", "");
            hashMap.put("sendto", contacts.imusername);
            hashMap.put("toTruename", contacts.name);
        }
        // Picks the Command for "group_chat" or "chat" and lets it build the Chat from the map.
        Command command = Command.getCommand(hashMap.get("command"));
        Chat chat = command.makeChat(hashMap);
        MainJFrame_new_addContact(chat);
    }


    /**
     * 主页面添加聊天
     */
    public void MainJFrame_new_addContact(final Chat chat) {
        // The database insert runs asynchronously, so the view refresh and observer notification
        // below do not wait for the row to be stored.
        Utils.runInAsynThread(new Runnable() {
            @Override
            public void run() {
                //添加数据库
                BaseDao.getChatDao().insertToIM(chat, true, false);
            }
        });
        MainJFrame_new_showMessageView();
        // The message list refresh is requested before the chat is published for selection.
        Main_leftJPanel_showMessage();
        ObserverCommandAll.AddAndSelectedMessage.object = chat;
        ViewObserver.getInstance().setData(ObserverCommandAll.AddAndSelectedMessage);
    }

    /**
     * 搜索网上联系人
     */
    public void MainJFrame_new_ShowSearchNetContactDialog() {
        UiCommandManager.getInstance().dealClassAndMethod(MainJFrame_new.class, "ShowSearchNetContactDialog", new Object[]{});
    }

    /**
     * 搜索本地联系人
     */
    public void MainJFrame_new_ShowSearchLocalContactDialog() {
        UiCommandManager.getInstance().dealClassAndMethod(MainJFrame_new.class, "ShowSearchLocalContactDialog", new Object[]{});
    }

    /**
     * 添加组成员页面
     */
    public void MainJFrame_new_ShowAddGroupMemberDialog(ChatList chatList) {
        UiCommandManager.getInstance().dealClassAndMethod(MainJFrame_new.class, "ShowAddGroupMemberDialog", new Object[]{chatList});
    }

    /**
     * 删除组成员页面
     */
    public void MainJFrame_new_ShowDeleteGroupMemberDialog(ChatList chatList) {
        UiCommandManager.getInstance().dealClassAndMethod(MainJFrame_new.class, "ShowDeleteGroupMemberDialog", new Object[]{chatList});
    }

    /**
     * 刷新群组列表
     */
    public void Main_leftJPanel_showMessage() {
        UiCommandManager.getInstance().dealClassAndMethod(Main_leftJPanel.class, "showMessage", new Object[]{});
    }

    /**
     * 刷新联系人View
     */
    public void Main_leftJPanel_showContact() {
        UiCommandManager.getInstance().dealClassAndMethod(Main_leftJPanel.class, "showContact", new Object[]{});
    }

}
