/*
 * Defines the base behaviour of message commands and keeps a static registry with one handler
 * instance per kind. getCommand walks the registry in insertion order and returns the first
 * handler whose isCommand answers non-null, so the order decides which handler wins a command
 * string. Subclasses build outgoing chats from string maps through getChatForHashMap and
 * getChatForGroup, prepare incoming ones in dealChatForSocket, and override the display hooks. The
 * defaults here answer true to both insert checks, use the unknown history view, and offer copy,
 * recall, forward and delete in the context menu.
 */
package app.telvivel.command;

import app.App;
import app.ui.JDialog.ZhuanFaDialog;
import app.ui.ViewConstant;
import app.utils.ChatJTextPaneUtils;
import app.utils.StringUtils;
import app.utils.Utils;
import app.telvivel.bean.Chat;
import app.telvivel.command.baseHistoryMessageItemView.HistoryMessageViewUnknown;
import app.telvivel.command.basechatitem.BaseMiddleView;
import app.telvivel.comment.ChatInit;
import app.telvivel.netty.ChatService;
import app.telvivel.sqlite.dao.BaseDao;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public abstract class Command {

    /**
     * Filled once by the static block below. Each handler instance is shared by all lookups, so
     * per-chat data travels in the Chat argument.
     */
    static ArrayList<Command> commands = new ArrayList<Command>();

    static {
        commands.add(new MoveToTeam());
        commands.add(new DeleteBuddy());
        commands.add(new AddBuddy());
        commands.add(new BatchInvite());
        commands.add(new BatchInviteCreate());
        commands.add(new ExitGroup());
        commands.add(new GetBuddy());
        commands.add(new GetGroupList());
        commands.add(new Kick());
        commands.add(new ModifyGroup());
        commands.add(new ChatC());
        commands.add(new GetGroupInfo());
        commands.add(new GetGroupuserlistpaging());
        commands.add(new GetAllByTime());
        commands.add(new Img());
        commands.add(new IgnoreC());
        commands.add(new DocC());
        commands.add(new ReCallC());
        commands.add(new SysDaiban());
        commands.add(new VoiceC());
        commands.add(new Getgroupuserlist());
        commands.add(new Batchkick());
        commands.add(new GroupError());
    }

    public static Command getCommand(Chat chat) {
        for (Command command : commands) {
            if (command.isCommand(chat) != null) {
                return command;
            }
        }
        // Null when no handler claims the command; the recall menu item checks for this.
        return null;
    }

    public boolean isShowMessageCommand() {
        return false;
    }


    /**
     * Builds a throwaway Chat with only command set, so any isCommand that reads other fields sees
     * Chat's defaults here.
     */
    public static Command getCommand(String command) {
        Chat chat = new Chat();
        chat.command = command;
        return getCommand(chat);
    }

    public abstract String getUserkey(Chat chat);

    public abstract Command isCommand(Chat chat);

    public abstract Chat makeChat(HashMap<String,String> hashMap);

    public abstract void dealChatForSocket(Chat chat);

    /**
     * Returns empty when both message and msgContent are empty. Otherwise it uses the
     * getChatListItemString text, and in groups prefixes the sender's display name, or the current
     * user's own name when they sent it.
     */
    public String dealChatlistMsgContent(Chat chat) {

        if(StringUtils.isNullOrEmpty(chat.message) && StringUtils.isNullOrEmpty(chat.msgContent)){
            return "";
        }
        String msg = "";
        msg = this.getChatListItemString(chat);
        /* 群聊 */
        if(!StringUtils.isNullOrEmpty(chat.houseid)){
            if(!chat.form.equals(ChatInit.getImusername())){
                return chat.toTruename+": "+msg;
            }else{
                return ChatInit.getTruename() +  ": " + msg;
            }
        }
        /* 单聊 */
        else{
            return msg;
        }
    }

    /**
     * Adds the group prefix when a houseid is present: "file" with houseid "h1" becomes
     * "group_file". Because the check is contains, a command holding "group_" anywhere is left
     * alone, so repeated calls do not double the prefix.
     */
    public void getChatForGroup(Chat chat){
        if((!StringUtils.isNullOrEmpty(chat.houseid)) && !(chat.command.contains("group_"))){
            chat.command = "group_"+chat.command;
        }
    }

    /**
     * Each map key is matched against a field declared directly on Chat, and the string value is
     * written by reflection. Keys with no such field, or fields that cannot hold a String, throw
     * and are skipped silently. A misspelt key therefore just leaves that field at its default.
     */
    public Chat getChatForHashMap(HashMap<String,String> hashMap) {
        Chat chat = new Chat();
        Field field = null;
        for (Map.Entry<String, String> entry : hashMap.entrySet()) {
            try {
                field = Chat.class.getDeclaredField(entry.getKey());
                field.setAccessible(true);
                field.set(chat, entry.getValue());
            } catch (Exception e) {
            }
        }
        return chat;
    }

    /**
     * 功能 : 是否是系统命令
     * @param chat
     * @return true=系统命令 false不是系统命令
     * */
    public boolean isMiddleCommand(Chat chat){
        return false;
    }

    /**
     * The base returns a view class only for middle (system) commands and null for all others.
     * Kinds that show message bubbles override this.
     */
    public Class getChatItemView(Chat chat){
        if(isMiddleCommand(chat)){
            return BaseMiddleView.class;
        }else{
            return null;
        }
    }

    /**
     * 功能：聊天列表中显示的消息文字
     * */
    public String getChatListItemString(Chat chat){
        return  chat.message;
    }

    public Class getHistoryItemView(Chat chat) {
        return HistoryMessageViewUnknown.class;
    }

    public boolean isInsertChatListTable(Chat chat) {
        return true;
    }

    public boolean isInsertChatTable(Chat chat) {
        return true;
    }

    /**
     * 功能 ：[聊天框项]右键弹出菜单
     * */
    public List<Map<String,Object>> getChatItemPopMenuItems(JComponent view , final Chat chat) {

        if(isMiddleCommand(chat)){
            return null;
        }

        List<Map<String,Object>> list = new ArrayList<>(4);

        /*
         * 复制
         * */
        Map<String,Object> copyMp = new HashMap<>(2);
        copyMp.put("name","复制");
        copyMp.put("font", ViewConstant.FONT_12);
        copyMp.put("color", ViewConstant.COLOR_333333);
        copyMp.put("event",new Runnable(){
            @Override
            public void run() {
                Utils.setClipboardText(chat.message);
            }
        });

        /*
         * 撤回
         * */
        Map<String,Object> backMp = new HashMap<>(2);
        backMp.put("name","撤回");
        backMp.put("font",ViewConstant.FONT_12);
        backMp.put("color",ViewConstant.COLOR_333333);
        backMp.put("event",new Runnable(){
            @Override
            public void run() {
                // Only the original sender can recall. A copy of the chat becomes a chat_recall
                // message whose message field carries the recalled message's messagekey, timed
                // now. The registered recall handler builds it and it is sent over the socket;
                // with no such handler nothing happens.
                if(ChatInit.getImusername().equals(chat.form)){
                    String reCallTime = StringUtils.getDate();

                    HashMap<String,String> msg = chat.getMapFromChat();
                    msg.put("sendtime",reCallTime);
                    msg.put("messagetime",reCallTime);
                    msg.put("message",chat.messagekey);
                    msg.put("command","chat_recall");
                    Command command = Command.getCommand("chat_recall");
                    if(command == null){
                        return;
                    }
                    Chat rechat = command.makeChat(msg);
                    ChatService.getInstance().sendSocketMessage(rechat.getString());
                }
            }
        });

        /*
         * 转发
         * */
        Map<String,Object> transMp = new HashMap<String,Object>(2);
        transMp.put("name","转发");
        transMp.put("font", ViewConstant.FONT_12);
        transMp.put("color", ViewConstant.COLOR_333333);
        transMp.put("event",new Runnable() {
            @Override
            public void run() {
                ZhuanFaDialog zhuanfa = new ZhuanFaDialog(App.getInstance().getMainWindow(),chat);
                zhuanfa.setVisible(true);
            }
        });

        /*
         * 删除
         * */
        Map<String,Object> delMp = new HashMap<String,Object>(2);
        delMp.put("name","删除");
        delMp.put("font", ViewConstant.FONT_12);
        delMp.put("color", ViewConstant.COLOR_333333);
        delMp.put("event",new Runnable() {

            @Override
            public void run() {
                // The bubble is removed from the view first, on the calling thread. The database
                // row is then deleted on a background thread.
                ChatJTextPaneUtils.deleteChatOnChatBox(view,chat);
                Utils.runInAsynThread(new Runnable(){
                    @Override
                    public void run() {
                        boolean deleted = BaseDao.getChatDao().deleteOneMessage(chat);
                        if (deleted) {
                            Utils.runInEDTThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                });
            }
        });

        list.add(copyMp);
        // Menu order is copy, recall when offered, forward, delete; copy is always at index 0,
        // which DocC relies on. Recall is offered only for messages with isComMsg "0", the ones
        // drawn on the right, that StringUtils.isOver2min does not flag.
        if("0".equals(chat.isComMsg) && !StringUtils.isOver2min(chat)){
            list.add(backMp);
        }
        list.add(transMp);
        list.add(delMp);

        return list;
    }
}
