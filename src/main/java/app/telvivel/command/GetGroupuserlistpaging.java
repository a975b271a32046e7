/*
 * Handles the paged group member list request and its _ret reply as a middle (system) command with
 * no conversation key. makeChat treats a null map as empty and always sets the request command.
 * getChatForGroup then prefixes that command with group_ when a houseid was supplied.
 */
package app.telvivel.command;

import app.telvivel.bean.Chat;

import java.util.HashMap;

public class GetGroupuserlistpaging extends Command {
    @Override
    public String getUserkey(Chat chat) {
        return null;
    }

    @Override
    public Command isCommand(Chat chat) {
        if("getgroupuserlistpaging".equals(chat.command) || "getgroupuserlistpaging_ret".equals(chat.command)){
            return  this;
        }
        return null;
    }

    @Override
    public Chat makeChat(HashMap<String, String> hashMap) {
        if(hashMap == null){
            hashMap = new HashMap<String,String>();
        }
        Chat chat = this.getChatForHashMap(hashMap);
        chat.command = "getgroupuserlistpaging";
        chat.dealChatForSendMessage();
        this.getChatForGroup(chat);
        return chat;
    }

    @Override
    public void dealChatForSocket(Chat chat) {
        chat.dealCharForSaveMessage();
    }
    @Override
    public boolean isMiddleCommand(Chat chat) {
        return true;
    }
}
