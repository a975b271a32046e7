package app.telvivel.command;

import app.telvivel.bean.Chat;

import java.util.HashMap;

/**
 * Group-detail request and reply. Callers look it up by the reply name and put the group id in
 * message after makeChat. The reply is handled by the waiting service through its message key, so
 * it has no conversation key and is never stored.
 */
public class GetGroupInfo extends Command {
    @Override
    public String getUserkey(Chat chat) {
        return null;
    }

    @Override
    public Command isCommand(Chat chat) {
        if ("getgroupinfoV2".equals(chat.command) || "getgroupinfoV2_ret".equals(chat.command)) {
            return this;
        }
        return null;
    }

    @Override
    public Chat makeChat(HashMap<String, String> hashMap) {
        // A null map gives a request with only the command set. The group id goes in message, not
        // houseid, so the command keeps its name.
        if (hashMap == null) {
            hashMap = new HashMap<String, String>();
        }
        Chat chat = this.getChatForHashMap(hashMap);
        chat.command = "getgroupinfoV2";
        chat.dealChatForSendMessage();
        this.getChatForGroup(chat);
        return chat;
    }

    @Override
    public void dealChatForSocket(Chat chat) {
        chat.dealCharForSaveMessage();
    }
}
