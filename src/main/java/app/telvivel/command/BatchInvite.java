/*
 * Handles messages that invite several users into an existing group chat. For a received one,
 * dealChatForSocket reads the invitees from msgContent and takes the group id from message. It
 * then overwrites message with the line shown in the chat list and sets the key shared by the
 * current user's messages of that group.
 */
package app.telvivel.command;

import app.utils.StringUtils;
import app.telvivel.bean.Chat;
import app.telvivel.comment.ChatInit;

import java.util.HashMap;

// 批量邀请
public class BatchInvite extends Command {
    @Override
    public String getUserkey(Chat info) {
        // One key per group for the current user: user "u" and houseid "g1" give "u_g1chat_".
        return ChatInit.getImusername() + "_" + info.houseid + "chat_";
    }

    @Override
    public Command isCommand(Chat info) {
        if ("batchInvite".equals(info.command) || "batchInvite_ret".equals(info.command))
            return this;
        else
            return null;
    }

    @Override
    public Chat makeChat(HashMap<String, String> info) {
        Chat chat = getChatForHashMap(info);
        chat.command = "batchInvite";
        chat.dealChatForSendMessage();
        getChatForGroup(chat);
        return chat;
    }

    @Override
    public void dealChatForSocket(Chat chat) {
        // Any exception, such as an entry with fewer than three comma fields, is swallowed and
        // leaves the chat partly filled.
        try {
            String member = "";
            // Entries are separated by ";" and each holds name, display name and status; only
            // entries with status "1" are named.
            String[] msgcontent = chat.msgContent.split(";");
            for (int i = 0; i < msgcontent.length; i++) {
                String[] temps = msgcontent[i].split(",");
                if ("1".equals(temps[2])) {
                    // With several entries, only positions 0 to 2 are considered, whether or not
                    // earlier ones failed. A display name is preferred over the name with deleteMH
                    // applied.
                    if (msgcontent.length > 1 && i < 3) {
                        if (!StringUtils.isNullOrEmpty(temps[1]))
                            if (member.isEmpty())
                                member = temps[1];
                            else
                                member += "," + temps[1];
                        else if (member.isEmpty())
                            member = StringUtils.deleteMH(temps[0]);
                        else
                            member += "," + StringUtils.deleteMH(temps[0]);

                        if (chat.msgContent.contains(ChatInit.getImusername())) {
                        }
                    } else if (msgcontent.length == 1) {
                        if (chat.msgContent.contains(ChatInit.getImusername())) {
                        }
                        if (!StringUtils.isNullOrEmpty(temps[1]))
                            member = StringUtils.deleteMH(temps[1]);
                        else
                            member = StringUtils.deleteMH(temps[0]);
                    }
                }

            }
            // Must run before message is overwritten below, since message carries the group id.
            chat.houseid = chat.message;
            //聊天列表需要的数据
            if (chat.form.equals(ChatInit.getImusername())) {
                // Under four entries the names are listed; otherwise the total entry count is
                // added, failed ones included. For example, five entries where the first two
                // succeed give "你邀请A,B等5人加入了群聊".
                if (msgcontent.length < 4)
                    chat.message = "你邀请" + member + "加入了群聊";
                else
                    chat.message = "你邀请" + member + "等" + msgcontent.length + "人加入了群聊";
            } else if (msgcontent.length < 4) {
                if (!StringUtils.isNullOrEmpty(chat.agentname))
                    chat.message = chat.agentname + "邀请" + member + "加入了群聊";
                else
                    chat.message = StringUtils.deleteMH(chat.form) + "邀请" + member + "加入了群聊";
            } else {
                if (!StringUtils.isNullOrEmpty(chat.agentname))
                    chat.message = StringUtils.deleteMH(chat.agentname) + "邀请" + member + "等" + msgcontent.length + "人加入了群聊";
                else
                    chat.message = StringUtils.deleteMH(chat.form) + "邀请" + member + "等" + msgcontent.length + "人加入了群聊";

            }
            // Set after houseid, which getUserkey reads.
            chat.user_key = getUserkey(chat);
            //聊天表需要的数据
            chat.dealCharForSaveMessage();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isMiddleCommand(Chat chat) {
        return true;

    }


}
