/*
 * Handles the "movetoteam" command and its "movetoteam_ret" reply. Outgoing chats are built from
 * request parameters. For an incoming chat, dealChatForSocket first fixes the conversation key. If
 * the comma-separated message reports a blacklist state of 1 or 2, it then rewrites either the
 * sender fields or the message text before storage.
 */
package app.telvivel.command;

import app.utils.StringUtils;
import app.telvivel.bean.Chat;
import app.telvivel.comment.ChatInit;

import java.util.HashMap;

public class MoveToTeam extends Command{

	@Override
	public String getUserkey(Chat chat) {
		// Equal form and sendto mean a self-addressed notice. The key pairs the local user with
		// msgContent, e.g. "me" and "bob" give "me_bobchat_". Otherwise the first comma field of
		// msgContent is paired with form, e.g. "alice,x" and "bob" give "alice_bobchat_".
		if(chat.form.equals(chat.sendto)){
			return ChatInit.getImusername() + "_" + chat.msgContent + "chat_";
		}else{
			return chat.msgContent.split(",")[0] + "_" + chat.form + "" + "chat_";
		}
	}

	@Override
	public Command isCommand(Chat chat) {
		if("movetoteam".equals(chat.command)||"movetoteam_ret".equals(chat.command)){
			return this;
		}
		return null;
	}

	@Override
	public Chat makeChat(HashMap<String, String> params) {
		Chat chat = getChatForHashMap(params);
		chat.command = "movetoteam";
		chat.dealChatForSendMessage();
		getChatForGroup(chat);
		return chat;
	}

	@Override
	public void dealChatForSocket(Chat chat) {
		// state[0] is the list label and state[1] the state code, e.g. "黑名单,1" splits into those
		// two.
		String[] state = chat.message.split(",");
		// Computed before the rewrite below, while form and sendto still say who sent it, so a
		// self-addressed notice keeps the local user's conversation with msgContent.
		chat.user_key = getUserkey(chat);
		if(("经纪人黑名单".equals(state[0])||"黑名单".equals(state[0]))&&("1".equals(state[1])||"2".equals((state[1])))){
			// For a self-addressed notice, msgContent becomes the sender and the local user the
			// recipient.
			if(chat.form.equals(chat.sendto)){
				chat.form = chat.msgContent;
				chat.sendto = ChatInit.getImusername();
				chat.tousername = chat.msgContent;
			}else{
				// Otherwise the text becomes "<name> has added you to the blacklist". The name is
				// agentname when present, else form.
				if(!StringUtils.isNullOrEmpty(chat.agentname)){
					chat.message = StringUtils.deleteMH(chat.agentname)+"已将您加入黑名单。";
				}else{
					chat.message = StringUtils.deleteMH(chat.form)+"已将您加入黑名单。";
				}
				
			}
		}
		chat.dealCharForSaveMessage();
	}

	@Override
	public boolean isMiddleCommand(Chat chat) {
		return true;
	}

}
