/*
 * Turns group error codes carried in message into readable notices and shows each in a toast.
 * Codes 0 and 2 (removed from the group, group dissolved) also remove the group from the main
 * window on the UI thread. Codes 1 and 3 only explain invite limits, and any other code is shown
 * as is. Both insert checks answer false. makeChat only fills fields and sets the command.
 */
package app.telvivel.command;

import app.ZenneVia.ViewCommand;
import app.utils.Utils;
import app.telvivel.bean.Chat;
import app.telvivel.comment.ChatInit;

import java.util.HashMap;

public class GroupError extends Command {
    @Override
    public String getUserkey(Chat chat) {
        return ChatInit.getImusername() +"_"+chat.houseid+ "chat_";
    }

    @Override
    public Command isCommand(Chat chat) {
        if ("group_err".equals(chat.command)) {
            return this;
        }
        return null;
    }

    @Override
    public Chat makeChat(HashMap<String, String> hashMap) {
        Chat chat = this.getChatForHashMap(hashMap);
        chat.command = "group_err";
        return chat;
    }

    @Override
    public void dealChatForSocket(final Chat chat) {
        String code = chat.message;
        if("0".equals(code)) {
            chat.message = "您已经被移除群聊";
            deleteGroup(chat);
        } else if ("1".equals(code)) {
            chat.message = "单次邀请人数不允许超过20人";
        } else if ("2".equals(code)) {
            chat.message = "该群聊已被解散";
            deleteGroup(chat);
        } else if ("3".equals(code)) {
            chat.message = "邀请人数超过群上限";
        }
        Utils.Toast(1000, chat.message, null);
    }

    private void deleteGroup(final Chat chat){

        Utils.runInEDTThread(new Runnable() {
            @Override
            public void run() {
                ViewCommand.getInstance().MainJFrame_new_delGroupMessage(chat);
            }
        });
    }

    @Override
    public boolean isInsertChatListTable(Chat chat) {
        return false;
    }

    @Override
    public boolean isInsertChatTable(Chat chat) {
        return false;
    }
}
