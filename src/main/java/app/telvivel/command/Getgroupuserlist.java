/*
 * Handles the group member list request and its _ret reply with no conversation key. Unlike the
 * paged variant it is not a middle command, so the base getChatItemView gives null for it.
 * makeChat treats a null map as empty.
 */
package app.telvivel.command;

import app.telvivel.bean.Chat;

import java.util.HashMap;

public class Getgroupuserlist extends Command {
    @Override
    public String getUserkey(Chat chat) {
        return null;
    }

    @Override
    public Command isCommand(Chat chat) {
        if("getgroupuserlist".equals(chat.command) || "getgroupuserlist_ret".equals(chat.command)){
            return this;
        }
        return null;
    }

    @Override
    public Chat makeChat(HashMap<String, String> hashMap) {
        if(hashMap == null){
            hashMap = new HashMap<String,String>();
        }
        Chat chat = this.getChatForHashMap(hashMap);
        chat.command = "getgroupuserlist";
        chat.dealChatForSendMessage();
        this.getChatForGroup(chat);
        return chat;
    }

    @Override
    public void dealChatForSocket(Chat chat) {
        chat.dealCharForSaveMessage();
    }
}
