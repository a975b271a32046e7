/*
 * Builds one row of the chat list from several sources: a search result, a contact, a group
 * member, a friend, a search user or a received message. The first five constructors stamp the
 * current date and an unread count of "0", and take the display name and icon from the source.
 * They then derive user_key by filling a temporary Chat and asking the Command picked by
 * Command.getCommand for its key. The Chat constructor instead copies key, count and time from the
 * message, resolves name and icon through the OSCache contact and group caches, and lets the
 * matching command shape msgContent.
 */
package app.telvivel.bean;

import app.bean.ChatSearchInfo;
import app.bean.ChatUser;
import app.ixvoVo.OSCache;
import app.utils.StringUtils;
import app.telvivel.command.Command;
import app.telvivel.comment.ChatInit;

import java.io.Serializable;

public class ChatList implements Serializable {//聊天消息列表和聊天消息的bean
    public String imusername;
    /**
     * Identity of the row and the only field equals compares; every constructor sets it from a
     * Command's getUserkey or copies it from the message.
     */
    public String user_key;
    public String newcount;
    public String showname;
    public String messagetime;
    public String houseid;
    public String tousername;
    public String msgContent;
    public String icon;


    public ChatList() {
    }

    public ChatList(ChatUser info) {//根据搜索的结果生成消息列表
        msgContent = "";
        messagetime = StringUtils.getDate();
        newcount = "0";
        imusername = ChatInit.getImusername();
        showname = info.TrueName;
        icon = info.LogoUrl;
        tousername = ChatInit.getQianZhui() + info.SoufunName;
        Chat chat = new Chat();
        if (StringUtils.isNullOrEmpty(chat.houseid))
            chat.command = "chat";
        else
            chat.command = "group_chat";
        chat.tousername = tousername;
        chat.username = imusername;
        // The key format comes from whichever Command matches chat.command, so the row follows the
        // same key rule that command applies to messages.
        user_key = Command.getCommand(chat).getUserkey(chat);
    }

    public ChatList(Contacts info) {//联系人点击事件生成和更新聊天消息列表
        msgContent = "";
        messagetime = StringUtils.getDate();
        houseid = info.houseid;
        newcount = "0";
        imusername = ChatInit.getImusername();
        showname = info.name;
        icon = info.icon;
        tousername = info.imusername;
        Chat chat = new Chat();
        // Only this constructor copies the source's houseid onto the temporary Chat, so a contact
        // with a house or group id gets "group_chat" and its key from that command.
        chat.houseid = info.houseid;
        if (StringUtils.isNullOrEmpty(chat.houseid))
            chat.command = "chat";
        else
            chat.command = "group_chat";
        chat.tousername = tousername;
        chat.username = imusername;
        user_key = Command.getCommand(chat).getUserkey(chat);
    }

    /**
     * 用群成员数据生成消息列表
     */
    public ChatList(ImChatGroupMember info) {
        msgContent = "";
        messagetime = StringUtils.getDate();
        newcount = "0";
        imusername = ChatInit.getImusername();
        showname = info.truename;
        icon = info.logourl;
        tousername = info.imusername;
        Chat chat = new Chat();
        if (StringUtils.isNullOrEmpty(chat.houseid))
            chat.command = "chat";
        else
            chat.command = "group_chat";
        chat.tousername = tousername;
        chat.username = imusername;
        user_key = Command.getCommand(chat).getUserkey(chat);
    }

    /**
     * 用用户好友数据生成消息列表
     */
    public ChatList(ImContact info) {
        msgContent = "";
        messagetime = StringUtils.getDate();
        newcount = "0";
        imusername = ChatInit.getImusername();
        showname = info.truename;
        icon = info.logourl;
        tousername = info.imusername;
        Chat chat = new Chat();
        if (StringUtils.isNullOrEmpty(chat.houseid))
            chat.command = "chat";
        else
            chat.command = "group_chat";
        chat.tousername = tousername;
        chat.username = imusername;
        user_key = Command.getCommand(chat).getUserkey(chat);
    }

    /**
     * 用用户好友数据生成消息列表
     */
    public ChatList(ChatSearchInfo.ChatSearchInfoUser info) {
        msgContent = "";
        messagetime = StringUtils.getDate();
        // A search user is always a one-to-one conversation: houseid is empty and the command is
        // fixed to "chat" instead of being chosen.
        houseid = "";
        newcount = "0";
        imusername = ChatInit.getImusername();
        showname = info.realname;
        icon = info.logourl;
        tousername = info.imusername;
        Chat chat = new Chat();
        chat.houseid = "";
        chat.command = "chat";
        chat.tousername = tousername;
        chat.username = imusername;
        user_key = Command.getCommand(chat).getUserkey(chat);
    }

    public ChatList(Chat info) {//根据收到的聊天消息生成消息列表
        imusername = ChatInit.getImusername();
        user_key = info.user_key;
        newcount = info.newcount;
        messagetime = info.messagetime;
        houseid = info.houseid;
        tousername = info.tousername;
        ImContact mContact = OSCache.getOSCacheInstance().getChatContactCache(tousername);
        // An empty houseid means a one-to-one conversation. The name falls back in this order:
        // agentname when isComMsg is "1", then toTruename, then the cached contact's truename,
        // then "".
        if (StringUtils.isNullOrEmpty(info.houseid)) {
            if ("1".equals(info.isComMsg)) {//从公共账号来的
                showname = info.agentname;
            } else if (!StringUtils.isNullOrEmpty(info.toTruename)) {//其他情况发来的消息
                showname = info.toTruename;
            } else if (mContact != null) {
                showname = mContact.truename;
            } else
                showname = "";
            if (mContact != null)
                icon = mContact.logourl;
            // The cached contact's logo wins; the message's own icon is used when there is no
            // cached contact or its logo is null or blank.
            if (icon == null || "".equals(icon.trim()))
                icon = info.icon;
        } else {
            // Group conversation: name and logo come from the cached group, then the name falls
            // back to housetitle and finally to "群聊". For example, an uncached group with an empty
            // housetitle shows "群聊" and keeps a null icon.
            ImChatGroup chatGroup = OSCache.getOSCacheInstance().getChatGroupCache(houseid);
            if (chatGroup != null) {
                showname = chatGroup.name;
                icon = chatGroup.logourl;
            }
            if (StringUtils.isNullOrEmpty(showname)) {
                showname = info.housetitle;
            }
            if (StringUtils.isNullOrEmpty(showname)) {
                showname = "群聊";
            }
        }
        // msgContent is only set when a command recognises the message; otherwise it stays null.
        Command command = Command.getCommand(info);
        if (command != null) {
            msgContent = command.dealChatlistMsgContent(info);
        }
    }

    /**
     * Two rows are equal when their user_key strings match, whatever their other fields; the
     * receiver's user_key must not be null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)//判分空对象
            return false;
        ChatList other = (ChatList) obj;//强制类型转化
        return this.user_key.equals(other.user_key);//比较ID
    }

    @Override
    public String toString() {
        return "Chatlist{" +
                "imusername='" + imusername + '\'' +
                ", user_key='" + user_key + '\'' +
                ", newcount='" + newcount + '\'' +
                ", showname='" + showname + '\'' +
                ", messagetime='" + messagetime + '\'' +
                ", houseid='" + houseid + '\'' +
                ", tousername='" + tousername + '\'' +
                ", msgContent='" + msgContent + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }
}
