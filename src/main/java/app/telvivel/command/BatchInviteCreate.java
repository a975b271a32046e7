/*
 * Handles messages that invite several users and create a group chat in one step. When the
 * creation status in message is "1", dealChatForSocket names up to three successful invitees and
 * points the chat at the new group id. It also writes the chat-list line and caches and stores the
 * new group if it is not cached yet; any other status leaves the chat untouched.
 */
package app.telvivel.command;

import app.ixvoVo.OSCache;
import app.utils.StringUtils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ImChatGroup;
import app.telvivel.comment.ChatInit;
import app.telvivel.sqlite.dao.BaseDao;

import java.util.HashMap;

// 批量邀请并创建群聊
public class BatchInviteCreate extends Command {
    @Override
    public String getUserkey(Chat info) {
        return ChatInit.getImusername() + "_" + info.houseid + "chat_";
    }

    @Override
    public Command isCommand(Chat info) {
        if ("batchInviteCreate".equals(info.command) || "batchInviteCreate_ret".equals(info.command))
            return this;
        else
            return null;
    }

    @Override
    public Chat makeChat(HashMap<String, String> info) {
        Chat chat = getChatForHashMap(info);
        chat.command = "batchInviteCreate";
        chat.dealChatForSendMessage();
        getChatForGroup(chat);
        return chat;
    }

    @Override
    public void dealChatForSocket(Chat chat) {
        //message依次是群名、状态、群ID，第5项为群头像
        try {

            String[] createInfos = chat.message.split(",");

            // Only a status of "1" in the second item is handled; any parse error falls to the
            // outer catch.
            if ("1".equals(createInfos[1])) {
                String member = "";
                String[] msgcontent = chat.msgContent.split(";");
                // Unlike BatchInvite, i counts successful entries: the post-increment lets the
                // first three with status "1" through and the fourth ends the loop.
                int i = 0;
                for (int j = 0; j < msgcontent.length; j++) {
                    String[] temps = msgcontent[j].split(",");
                    if ("1".equals(temps[2])) {
                        if (i++ < 3)
                            if (!StringUtils.isNullOrEmpty(temps[1]))
                                member += "," + temps[1];
                            else
                                member += "," + StringUtils.deleteMH(temps[0]);
                        else
                            break;
                    }
                }
                // Each name was added with a leading comma, so one is stripped: ",A,B" becomes
                // "A,B".
                if (member.startsWith(","))
                    member = member.substring(1);

                chat.houseid = createInfos[2];
                //聊天列表需要的数据
                String messageFormat = msgcontent.length < 4 ? "%s邀请%s加入了群聊" : "%s邀请%s等%s人加入了群聊";
                String invitor = "";
                if (chat.form.equals(ChatInit.getImusername())) {
                    invitor = "你";
                } else if (!StringUtils.isNullOrEmpty(chat.agentname)) {
                    invitor = StringUtils.deleteMH(chat.agentname);
                } else {
                    invitor = StringUtils.deleteMH(chat.form);
                }

                // With no successful invitee the text is "你创建了群聊", whoever sent it.
                if (StringUtils.isNullOrEmpty(member)) {
                    chat.message = "你创建了群聊";
                } else if (msgcontent.length < 4)
                    chat.message = String.format(messageFormat, invitor, member);
                else
                    chat.message = String.format(messageFormat, invitor, member, msgcontent.length);
                // The group icon is the fifth item of message, or empty when there are fewer
                // items.
                chat.icon = createInfos.length >= 5 ? createInfos[4] : "";

                // Failures while caching or storing the group are ignored, so the key and the
                // saved message are still set.
                try {
                    //缓存并保存新建的群组
                    ImChatGroup imChatGroup = new ImChatGroup();
                    imChatGroup.serverid = createInfos.length >= 3 ? createInfos[2] : "";
                    imChatGroup.name = createInfos[0];
                    imChatGroup.grouphost_agentid = chat.form;
                    imChatGroup.logourl = chat.icon;
                    // All entries, failed ones included, plus one; the int sum is taken before the
                    // string join, so three entries give "4".
                    imChatGroup.count = msgcontent.length + 1 + "";
                    // Stored only when the id is not cached yet, so a repeated create message does
                    // not insert the group twice.
                    ImChatGroup group = OSCache.getOSCacheInstance().getChatGroupCache(createInfos[2]);
                    if (group == null) {
                        OSCache.getOSCacheInstance().setChatGroupCache(imChatGroup.serverid, imChatGroup);
                        BaseDao.getImChatDao().insertChatGroup(imChatGroup);
                        IconUtils.setImageCache(imChatGroup.logourl);
                    }
                } catch (Exception e) {
                }
                chat.user_key = getUserkey(chat);
                //聊天表需要的数据
                chat.dealCharForSaveMessage();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isMiddleCommand(Chat chat) {
        return true;

    }


}
