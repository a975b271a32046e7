/*
 * Turns leave-group and dissolve-group replies into system notices shown in the middle view. It
 * answers false to both insert checks. Replies carry "houseid,status" in message, and
 * dealChatForSocket parses this and rewrites the message as a notice. It then sets user_key for
 * the group's conversation. When the current user left or the group was dissolved, it also clears
 * the local group cache and records in the background.
 */
package app.telvivel.command;

import app.ixvoVo.OSCache;
import app.utils.StringUtils;
import app.utils.Utils;
import app.telvivel.bean.Chat;
import app.telvivel.comment.ChatInit;
import app.telvivel.sqlite.dao.BaseDao;

import java.util.HashMap;

public class ExitGroup extends Command {

    @Override
    public String getUserkey(Chat chat) {
        return ChatInit.getImusername() + "_" + chat.houseid + "chat_";
    }

    @Override
    public Command isCommand(Chat chat) {
        if ("exitgroup".equals(chat.command) || "exitgroup_ret".equals(chat.command) || "deletegroup_ret".equals(chat.command)) {
            return this;
        }
        return null;
    }

    @Override
    public Chat makeChat(HashMap<String, String> hashMap) {
        Chat chat = this.getChatForHashMap(hashMap);
        chat.command = "exitgroup";
        chat.dealChatForSendMessage();
        getChatForGroup(chat);
        return chat;
    }

    @Override
    public void dealChatForSocket(Chat chat) {

        if ("exitgroup_ret".equals(chat.command)) {
            String info[] = null;
            try {
                // For example "g42,1" gives houseid g42 and status 1. Only status 1 or 2 rewrites
                // anything. Any parsing exception is swallowed, and the chat keeps the fields set
                // so far.
                info = chat.message.split(",");
                if ("1".equals(info[1]) || "2".equals(info[1])) {
                    chat.houseid = info[0];
                    if (chat.form.equals(ChatInit.getImusername())) {
                        chat.message = "你已退出群聊";
                        deleteGroup(chat);
                    } else if (!StringUtils.isNullOrEmpty(chat.agentname)){
                        chat.message = StringUtils.deleteMH(chat.agentname) + "已退出群聊";
                    }
                    else{
                        chat.message = StringUtils.deleteMH(chat.form) + "已退出群聊";
                    }
                }
            } catch (Exception err) {
            }
        } else if("deletegroup_ret".equals(chat.command)){
            String info[] = chat.message.split(",");
            chat.houseid = info[0];
            chat.message = "该群已解散";
            deleteGroup(chat);
        }
        // Computed after houseid is replaced, so the key points at the group named in the reply.
        chat.user_key = this.getUserkey(chat);
        chat.dealCharForSaveMessage();
    }

    private void deleteGroup(final Chat chat) {
        /* 清除群聊缓存并删除本地群聊记录 */
        Utils.runInAsynThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clears the cached group before deleting its local rows; errors are only
                    // printed.
                    OSCache.getOSCacheInstance().setChatGroupCache(chat.houseid, null);
                    BaseDao.getImChatDao().deleteChatGroup(chat.houseid);

                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean isMiddleCommand(Chat chat) {
        return true;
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
