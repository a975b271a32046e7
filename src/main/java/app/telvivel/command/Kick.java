package app.telvivel.command;

import app.ZenneVia.ViewCommand;
import app.ixvoVo.OSCache;
import app.utils.StringUtils;
import app.utils.Utils;
import app.telvivel.bean.Chat;
import app.telvivel.comment.ChatInit;
import app.telvivel.netty.ChatInstructionGetGroupInfoService;
import app.telvivel.sqlite.dao.BaseDao;

import java.util.HashMap;

/**
 * One member removed from a group. message is "houseid,kickedImusername[,kickedName]" and form is
 * the remover. Other members get a notice in the group conversation and a fresh member count; the
 * removed member loses the group, its conversation and its contact row, and nothing is stored.
 */
public class Kick extends Command {
    @Override
    public String getUserkey(Chat chat) {
        return ChatInit.getImusername() + "_" + chat.houseid + "chat_";
    }

    @Override
    public Command isCommand(Chat chat) {
        if ("kick".equals(chat.command) || "kick_ret".equals(chat.command)) {
            return this;
        }
        return null;
    }

    @Override
    public Chat makeChat(HashMap<String, String> hashMap) {
        Chat chat = getChatForHashMap(hashMap);
        chat.command = "kick";
        chat.dealChatForSendMessage();
        getChatForGroup(chat);
        return chat;
    }

    @Override
    public void dealChatForSocket(Chat chat) {
        try {
            String[] info = chat.message.split(",");
            chat.houseid = info[0];
            String kicked = info[1];
            chat.user_key = getUserkey(chat);
            chat.dealCharForSaveMessage();
            if (kicked.equals(ChatInit.getImusername())) {
                chat.message = "你已被移出群聊";
                deleteGroup(chat);
                // An empty key keeps the notice out of the group conversation that is being removed.
                chat.user_key = "";
                Utils.Toast(1000, chat.message, null);
            } else {
                String name = info.length > 2 && !StringUtils.isNullOrEmpty(info[2]) ? info[2] : StringUtils.deleteMH(kicked);
                chat.message = name + "已被移出群聊";
                new ChatInstructionGetGroupInfoService(chat.houseid).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the cached group and its local record off the UI thread, then removes the
     * conversation and the contact row on the UI thread.
     */
    private void deleteGroup(Chat chat) {
        final Chat groupChat = new Chat();
        groupChat.houseid = chat.houseid;
        groupChat.user_key = chat.user_key;
        Utils.runInAsynThread(new Runnable() {
            @Override
            public void run() {
                try {
                    OSCache.getOSCacheInstance().setChatGroupCache(groupChat.houseid, null);
                    BaseDao.getImChatDao().deleteChatGroup(groupChat.houseid);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
        Utils.runInEDTThread(new Runnable() {
            @Override
            public void run() {
                ViewCommand.getInstance().MainJFrame_new_delGroupMessage(groupChat);
            }
        });
    }

    @Override
    public boolean isMiddleCommand(Chat chat) {
        return true;
    }
}
