package app.telvivel.command;

import app.telvivel.bean.Chat;

import java.util.HashMap;

/**
 * Buddy-list request and reply. The reply is handled by the waiting service through its message
 * key, so it has no conversation key and is never stored.
 */
public class GetBuddy extends Command {
    @Override
    public String getUserkey(Chat chat) {
        return null;
    }

    @Override
    public Command isCommand(Chat chat) {
        if ("getbuddyV3".equals(chat.command) || "getbuddyV3_ret".equals(chat.command)) {
            return this;
        }
        return null;
    }

    @Override
    public Chat makeChat(HashMap<String, String> hashMap) {
        // A null map gives a request with only the command set.
        if (hashMap == null) {
            hashMap = new HashMap<String, String>();
        }
        Chat chat = this.getChatForHashMap(hashMap);
        chat.command = "getbuddyV3";
        chat.dealChatForSendMessage();
        this.getChatForGroup(chat);
        return chat;
    }

    @Override
    public void dealChatForSocket(Chat chat) {
        chat.dealCharForSaveMessage();
    }
}
