package app.telvivel.command;

import app.ixvoVo.OSCache;
import app.utils.Utils;
import app.telvivel.bean.Chat;
import app.telvivel.sqlite.dao.BaseDao;

import java.util.HashMap;

/**
 * Removal of a buddy. "deletebuddy_ret" goes back to the remover with form equal to sendto and the
 * removed buddy's imusername first in msgContent; "deletebuddy" reaches the removed buddy with form
 * = the remover. The key is empty, so nothing is stored and ChatService itself tells the contact
 * list, which removes the row of chat.tousername.
 */
public class DeleteBuddy extends Command {
    @Override
    public String getUserkey(Chat chat) {
        return "";
    }

    @Override
    public Command isCommand(Chat chat) {
        if ("deletebuddy".equals(chat.command) || "deletebuddy_ret".equals(chat.command)) {
            return this;
        }
        return null;
    }

    @Override
    public Chat makeChat(HashMap<String, String> hashMap) {
        Chat chat = getChatForHashMap(hashMap);
        chat.command = "deletebuddy";
        chat.dealChatForSendMessage();
        getChatForGroup(chat);
        return chat;
    }

    @Override
    public void dealChatForSocket(Chat chat) {
        chat.dealCharForSaveMessage();
        // On the remover's side the peer is the first field of msgContent; on the other side it
        // is the sender, which dealCharForSaveMessage has already put in tousername.
        if (chat.form.equals(chat.sendto)) {
            chat.tousername = chat.msgContent.split(",")[0];
        }
        chat.user_key = getUserkey(chat);
        deleteContact(chat.tousername);
    }

    /**
     * Clears the cached contact and its local record off the UI thread. Failures are only printed.
     */
    private void deleteContact(final String imusername) {
        Utils.runInAsynThread(new Runnable() {
            @Override
            public void run() {
                try {
                    OSCache.getOSCacheInstance().setChatContactCache(imusername, null);
                    BaseDao.getImChatDao().daleteContact(imusername);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
    }
}
