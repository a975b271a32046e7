/*
 * Handles voice messages in direct ("voice") and group ("group_voice") chats. It follows the same
 * key, command-choice and view pattern as the image handler. An incoming voice chat is first
 * prepared for storage and then handed to VoiceUtils to download and convert its audio. The popup
 * menu is the superclass menu minus copy and forward.
 */
package app.telvivel.command;

import app.utils.StringUtils;
import app.utils.VoiceUtils;
import app.telvivel.bean.Chat;
import app.telvivel.command.baseHistoryMessageItemView.HistoryMessageViewVoice;
import app.telvivel.command.basechatitem.ChatItemLeftViewVoice;
import app.telvivel.command.basechatitem.ChatItemRightViewVoice;
import app.telvivel.comment.ChatInit;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.JComponent;

public class VoiceC extends Command{

	@Override
	public String getUserkey(Chat chat) {
		if("voice".equals(chat.command)){
			// Direct key, e.g. username "a" and tousername "b" give "a_bchat_". The group key uses
			// the local user and houseid.
			return chat.username+"_"+chat.tousername+"chat_";
		}else if("group_voice".equals(chat.command)){
			return ChatInit.getImusername()+"_"+chat.houseid+"chat_";
		}
		return "";
	}

	@Override
	public Command isCommand(Chat chat) {
		if("voice".equals(chat.command)||"group_voice".equals(chat.command)){
			return this;
		}
		return null;
	}
	
	@Override
	public Chat makeChat(HashMap<String, String> params) {
		Chat chat = getChatForHashMap(params);
		if(!StringUtils.isNullOrEmpty(chat.houseid)){
			chat.command = "group_voice";
		}else{
			chat.command = "voice";
		}
		chat.dealChatForSendMessage();
		getChatForGroup(chat);
		return chat;
	}
	
	@Override
	public void dealChatForSocket(Chat chat) {
		chat.dealCharForSaveMessage();
		// Runs after dealCharForSaveMessage, so it receives the chat already prepared for saving.
		VoiceUtils.DownloadVoiceAndConvertCoding(chat);
	}
	
	@Override
	public Class getChatItemView(Chat chat) {
		// isComMsg "0" selects the right-side bubble; every other value selects the left.
		if("0".equals(chat.isComMsg)){
			return ChatItemRightViewVoice.class;
		}
		return ChatItemLeftViewVoice.class;
	}
	
	@Override
	public String getChatListItemString(Chat chat) {
		return "[语音]";
	}
	
	@Override
	public List<Map<String,Object>> getChatItemPopMenuItems(final JComponent view,final Chat chat) {
		List<Map<String, Object>> items = super.getChatItemPopMenuItems(view,chat);
		// Removal goes through the iterator, so entries can be dropped mid-loop without the
		// ConcurrentModificationException that removing from items directly would risk.
		ListIterator<Map<String, Object>> itemsIterator = items.listIterator();
		while(itemsIterator.hasNext()){
			Map<String, Object> item = itemsIterator.next();
			Object o = item.get("name");
			//过滤掉复制和转发
			if("复制".equals(o)||"转发".equals(o)){
				itemsIterator.remove();
			}
		}
		return items;
	}
	
	@Override
	public Class getHistoryItemView(Chat chat) {
		return HistoryMessageViewVoice.class;
	}
	
	@Override
	public boolean isShowMessageCommand() {
		return true;
	}

}
