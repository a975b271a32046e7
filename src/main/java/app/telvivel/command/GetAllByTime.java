/*
 * Handles the getallbytime request and its _ret reply as a middle (system) command with no
 * conversation key. makeChat treats a null map as empty and always sets the request form of the
 * command. Replies are only passed through dealCharForSaveMessage.
 */
package app.telvivel.command;

import app.telvivel.bean.Chat;

import java.util.HashMap;

public class GetAllByTime extends Command {
    @Override
    public String getUserkey(Chat chat) {
        return null;
    }

    @Override
    public Command isCommand(Chat chat) {
        if("getallbytime".equals(chat.command) || "getallbytime_ret".equals(chat.command)){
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
        chat.command = "getallbytime";
        chat.dealChatForSendMessage();
        getChatForGroup(chat);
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
