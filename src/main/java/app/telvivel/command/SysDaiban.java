/*
 * Handles system to-do reminders. Only command "daibantixing" with purpose "tixing" is claimed.
 * Incoming reminders get a key and time if missing, plus a fixed system identity. They render with
 * the middle notice view and show "to-do reminder" in the chat list.
 */
package app.telvivel.command;

import app.utils.StringUtils;
import app.telvivel.bean.Chat;
import app.telvivel.command.basechatitem.ChatItemMiddleViewNotice;
import app.telvivel.comment.ChatInit;

import java.util.HashMap;
import java.util.UUID;

public class SysDaiban extends Command{

	@Override
	public String getUserkey(Chat chat) {
		// Key from local user, command and purpose, e.g. "me_daibantixing_tixing". All reminders
		// for one user share it.
		return ChatInit.getImusername()+"_"+chat.command+"_"+chat.purpose;
	}

	@Override
	public Command isCommand(Chat chat) {
		if("daibantixing".equals(chat.command)&&"tixing".equals(chat.purpose)){
			return this;
		}
		return null;
	}

	@Override
	public Chat makeChat(HashMap<String, String> params) {
		Chat chat = getChatForHashMap(params);
		chat.dealChatForSendMessage();
		return chat;
	}

	@Override
	public void dealChatForSocket(Chat chat) {
		// A missing key gets a random UUID, so two keyless reminders never share a messagekey.
		if(StringUtils.isNullOrEmpty(chat.messagekey)){//针对待办提醒
			chat.messagekey = UUID.randomUUID().toString();
		}
		if(StringUtils.isNullOrEmpty(chat.messagetime)){
			chat.messagetime = StringUtils.getDate();
		}
		// Set every time, replacing whatever icon and names arrived with the message.
		chat.icon = "sys_msg.png";
		chat.agentname = "系统通知";
		chat.nickname = "系统通知";
	}

	@Override
	public boolean isMiddleCommand(Chat chat) {
		return true;
	}

	@Override
	public Class getChatItemView(Chat chat) {
		return ChatItemMiddleViewNotice.class;
	}
	
	@Override
	public String dealChatlistMsgContent(Chat chat) {
		return "待办提醒";
	}
}
