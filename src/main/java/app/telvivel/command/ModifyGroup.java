package app.telvivel.command;

import app.ixvoVo.OSCache;
import app.utils.StringUtils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ImChatGroup;
import app.telvivel.comment.ChatInit;
import app.telvivel.netty.ChatInstructionGetGroupInfoService;

import java.util.HashMap;

/**
 * A group renamed. message is "houseid,newName" (the name is everything after the first comma)
 * and form is the member who renamed it. The notice goes into the group conversation.
 */
public class ModifyGroup extends Command {
    @Override
    public String getUserkey(Chat chat) {
        return ChatInit.getImusername() + "_" + chat.houseid + "chat_";
    }

    @Override
    public Command isCommand(Chat chat) {
        if ("modifygroup".equals(chat.command) || "modifygroup_ret".equals(chat.command)) {
            return this;
        }
        return null;
    }

    @Override
    public Chat makeChat(HashMap<String, String> hashMap) {
        Chat chat = getChatForHashMap(hashMap);
        chat.command = "modifygroup";
        chat.dealChatForSendMessage();
        getChatForGroup(chat);
        return chat;
    }

    @Override
    public void dealChatForSocket(Chat chat) {
        try {
            int comma = chat.message.indexOf(",");
            chat.houseid = chat.message.substring(0, comma);
            String name = chat.message.substring(comma + 1);
            chat.housetitle = name;
            // The conversation row takes its title from the cached group, so the cache is renamed
            // before the notice is stored; the refetch rewrites the stored group and the title.
            ImChatGroup group = OSCache.getOSCacheInstance().getChatGroupCache(chat.houseid);
            if (group != null) {
                group.name = name;
                OSCache.getOSCacheInstance().setChatGroupCache(chat.houseid, group);
            }
            new ChatInstructionGetGroupInfoService(chat.houseid).start();

            if (chat.form.equals(ChatInit.getImusername())) {
                chat.message = "你修改群名为" + name;
            } else if (!StringUtils.isNullOrEmpty(chat.agentname)) {
                chat.message = StringUtils.deleteMH(chat.agentname) + "修改群名为" + name;
            } else {
                chat.message = StringUtils.deleteMH(chat.form) + "修改群名为" + name;
            }
            chat.user_key = getUserkey(chat);
            chat.dealCharForSaveMessage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isMiddleCommand(Chat chat) {
        return true;
    }
}
