/*
 * Claims a fixed set of incoming command names and does nothing with them. A match returns this
 * object, which builds no chat, computes no user key and leaves socket handling empty. Any other
 * command falls through as null.
 */
package app.telvivel.command;

import app.telvivel.bean.Chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IgnoreC extends Command{
	
	/**
	 * Matching is an exact, case-sensitive equals against these entries, in order. The list is
	 * public, static and mutable, so entries added elsewhere are claimed too.
	 */
	public static List<String> ignoreCommandString;
	static{
		 ignoreCommandString = new ArrayList<>();
		 ignoreCommandString.add("notice");
		 ignoreCommandString.add("tongzhi");
		 ignoreCommandString.add("voice_tongzhi");
		 ignoreCommandString.add("read_ret");
		 ignoreCommandString.add("addgroupmanager_ret");
		 ignoreCommandString.add("replyNotice");
		 ignoreCommandString.add("deleteReplyNotice");
	}

	@Override
	public String getUserkey(Chat chat) {
		return null;
	}

	@Override
	public Command isCommand(Chat chat) {
		for(String commandString:ignoreCommandString){
			// The constant is the receiver, so a null chat.command matches nothing.
			if(commandString.equals(chat.command)){
				return this;
			}
		}
		return null;
	}

	@Override
	public Chat makeChat(HashMap<String, String> params) {
		return null;
	}

	@Override
	public void dealChatForSocket(Chat chat) {
	}

	@Override
	public boolean isMiddleCommand(Chat chat) {
		return true;
	}

}
