/*
 * Recognises batch-kick messages and their replies and builds the outgoing one; received ones are
 * left unchanged and share an empty key.
 */
package app.telvivel.command;

import app.telvivel.bean.Chat;

import java.util.HashMap;

public class Batchkick extends Command {
    @Override
    public String getUserkey(Chat info) {
        return "";
    }

    @Override
    public Command isCommand(Chat info) {
        if ("batchkick".equals(info.command) || "batchkick_ret".equals(info.command))
            return this;
        else
            return null;
    }

    @Override
    public Chat makeChat(HashMap<String, String> info) {
        Chat chat = getChatForHashMap(info);
        chat.command = "batchkick";
        chat.dealChatForSendMessage();
        getChatForGroup(chat);
        return chat;
    }

    /**
     * Nothing is updated, so a received chat keeps its own message and user_key.
     */
    @Override
    public void dealChatForSocket(Chat chat) {

    }
}
