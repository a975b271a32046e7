/*
 * Handles friend-request messages and their replies. It builds the outgoing request. For a
 * received one it writes the line shown in the chat list and the conversation key. msgContent
 * carries the friend's name first and, optionally, a display name after a comma.
 */
package app.telvivel.command;

import app.utils.StringUtils;
import app.telvivel.bean.Chat;

import java.util.HashMap;

// 添加好友请求
public class AddBuddy extends Command {
    @Override
    //生成主key
    public String getUserkey(Chat info) {
        // The order of the two names depends on the sender: form "a", sendto "a", msgContent
        // "b,Bob" gives "a_bchat_"; form "b", sendto "a", msgContent "a" gives "a_bchat_" too.
        if (info.form.equals(info.sendto))

            return info.form + "_" + info.msgContent.split(",")[0] + "chat_";
        else
            return info.msgContent.split(",")[0] + "_" + info.form + "" + "chat_";

    }

    @Override
    public Command isCommand(Chat info) {
        if ("addbuddy".equals(info.command) || "addbuddy_ret".equals(info.command))
            return this;
        else
            return null;
    }

    @Override
    //生成发送的消息
    public Chat makeChat(HashMap<String, String> info) {
        Chat chat = getChatForHashMap(info);
        chat.command = "addbuddy";
        chat.dealChatForSendMessage();
        getChatForGroup(chat);
        return chat;
    }

    @Override
    //处理服务端发来的消息
    public void dealChatForSocket(Chat chat) {
        //聊天表需要的数据
        chat.dealCharForSaveMessage();
        //聊天列表需要的数据
        if (chat.form.equals(chat.sendto)) {
            // Own request echoed back: the text names the friend by the second item when present
            // and non-empty, else by the first with deleteMH applied. The row is then pointed at
            // the friend.
            if (chat.msgContent.split(",").length > 1 && !StringUtils.isNullOrEmpty(chat.msgContent.split(",")[1]))
                chat.message = "你已添加了" + StringUtils.deleteMH(chat.msgContent.split(",")[1]) + "为好友，你们现在可以聊天啦。 ";
            else
                chat.message = "你已添加了" + StringUtils.deleteMH(chat.msgContent.split(",")[0]) + "为好友，你们现在可以聊天啦。 ";
            chat.tousername = chat.msgContent.split(",")[0];
            if (chat.msgContent.split(",").length > 1)
                chat.toTruename = chat.msgContent.split(",")[1];
        }
        else
        if (!StringUtils.isNullOrEmpty(chat.agentname))
            chat.message = StringUtils.deleteMH(chat.agentname) + "刚添加你为好友，"
                    + "赶快给他(她)发个消息吧。";
        else
            chat.message = StringUtils.deleteMH(chat.form) + "刚添加你为好友，"
                    + "赶快给他(她)发个消息吧。";
        // Computed last, after message and tousername are set; getUserkey reads form, sendto and
        // msgContent.
        chat.user_key = getUserkey(chat);
    }

    @Override
    public boolean isMiddleCommand(Chat chat) {
        return true;

    }

}
