/*
 * Handles message recall in direct chats ("chat_recall") and groups ("group_recall"), each with a
 * "_ret" reply form. isCommand claims all four. getUserkey maps the direct pair to the two user
 * names and the group pair to the local user plus houseid. makeChat picks the request form by
 * houseid and never calls getChatForGroup.
 */
package app.telvivel.command;

import app.utils.StringUtils;
import app.telvivel.bean.Chat;
import app.telvivel.comment.ChatInit;

import java.util.HashMap;

public class ReCallC extends Command{
	
	@Override
	public String getUserkey(Chat chat) {
		if("chat_recall".equals(chat.command)||"chat_recall_ret".equals(chat.command)){
			return chat.username+"_"+chat.tousername+"chat_";
		}else if("group_recall".equals(chat.command)||"group_recall_ret".equals(chat.command)){
			return ChatInit.getImusername()+"_"+chat.houseid+"chat_";
		}
		// Unmatched commands yield null here, unlike the empty string the image and voice handlers
		// return.
		return null;
	}

	@Override
	public Command isCommand(Chat chat) {
		try{
			if("chat_recall".equals(chat.command)||"group_recall".equals(chat.command)||"group_recall_ret".equals(chat.command)||"chat_recall_ret".equals(chat.command)){
				return this;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public Chat makeChat(HashMap<String, String> params) {
		Chat chat = getChatForHashMap(params);
		if(!StringUtils.isNullOrEmpty(chat.houseid)){
			chat.command = "group_recall";
		}else{
			chat.command = "chat_recall";
		}
		chat.dealChatForSendMessage();
		return chat;
	}
	
	@Override
	public void getChatForGroup(Chat chat) {
		if(!StringUtils.isNullOrEmpty(chat.houseid)){
			chat.command = "group_recall";
		}else{
			chat.command = "chat_recall";
		}
	}
	
	@Override
	public void dealChatForSocket(Chat chat) {
		chat.dealCharForSaveMessage();
	}

	@Override
	public boolean isMiddleCommand(Chat chat) {
		return true;
	}
}
