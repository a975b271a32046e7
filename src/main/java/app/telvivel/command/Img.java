/*
 * Handles image messages in one-to-one chats ("img") and group chats ("group_img"). makeChat
 * builds an outgoing chat from request parameters and picks the group form when houseid is set.
 * dealChatForSocket prepares an incoming chat for storage. The class also supplies a left or right
 * bubble view by direction, the "[Image]" list preview and a history view. It turns the first
 * popup-menu entry from the superclass into a save action that copies the cached image to a chosen
 * file on a background thread.
 */
package app.telvivel.command;

import app.ui.ViewConstant;
import app.ui.toast.Toast;
import app.utils.StringUtils;
import app.utils.Utils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;
import app.telvivel.command.baseHistoryMessageItemView.HistoryMessageViewImage;
import app.telvivel.command.basechatitem.ChatItemLeftViewImg;
import app.telvivel.command.basechatitem.ChatItemRightViewImg;
import app.telvivel.comment.ChatInit;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public class Img extends Command{

	@Override
	public String getUserkey(Chat chat) {
		if("img".equals(chat.command)){
			// Direct key from both user names, e.g. username "a" and tousername "b" give
			// "a_bchat_".
			return chat.username+"_"+chat.tousername+"chat_";
		}else if("group_img".equals(chat.command)){
			// Group key from the local IM user and the house id, e.g. "me" and "42" give
			// "me_42chat_".
			return ChatInit.getImusername()+"_"+chat.houseid+"chat_";
		}
		// Commands other than the two image forms get an empty key, not null.
		return "";
	}

	@Override
	public Command isCommand(Chat chat) {
		if("img".equals(chat.command)||"group_img".equals(chat.command)){
			return this;
		}
		return null;
	}
	
	@Override
	public Chat makeChat(HashMap<String, String> params) {
		Chat chat = getChatForHashMap(params);
		// A non-empty houseid makes it a group image; otherwise it is a direct one.
		if(!StringUtils.isNullOrEmpty(chat.houseid)){
			chat.command = "group_img";
		}else{
			chat.command = "img";
		}
		chat.dealChatForSendMessage();
		getChatForGroup(chat);
		return chat;
	}
	

	@Override
	public void dealChatForSocket(Chat chat) {
		chat.dealCharForSaveMessage();
	}
	
	@Override
	public Class getChatItemView(Chat chat) {
		// Only isComMsg "0" uses the right-side view; any other value, null included, uses the
		// left one.
		if("0".equals(chat.isComMsg)){
			return ChatItemRightViewImg.class;
		}
		return ChatItemLeftViewImg.class;
	}
	
	@Override
	public String getChatListItemString(Chat chat) {
		return "[图片]";
	}
	
	@Override
	public List<Map<String,Object>> getChatItemPopMenuItems(final JComponent view,final Chat chat) {
		List<Map<String, Object>> items = super.getChatItemPopMenuItems(view,chat);
		// Needs the superclass list to have at least one entry. That entry's name, font, colour
		// and click action are all overwritten.
		Map<String,Object> saveItem = items.get(0);
		saveItem.put("name", "保存");
		saveItem.put("font", ViewConstant.FONT_12);
		saveItem.put("color", ViewConstant.COLOR_333333);
		saveItem.put("event", new Runnable() {
			@Override
			public void run() {
				final String path = Utils.showSaveFileChooseDialog(view);
				// A null or empty path from the dialog saves nothing.
				if(StringUtils.isNullOrEmpty(path)){
					return;
				}
				final File file = new File(path);
				// An existing file is never overwritten; the user is only told the name already
				// exists.
				if(file.exists()){
					Toast.showTost(1000, "文件名已经存在", view.getLocationOnScreen());
				}else{
					//非阻塞保存文件
					Utils.runInAsynThread(new Runnable() {
						@Override
						public void run() {
							// The source is the image cache entry looked up by chat.message. A
							// missing cache file ends in the "save failed" toast.
							File f = IconUtils.getImageCache(chat.message);
							if(f!=null&&f.exists()){
								try {
									Utils.fileCopyforChannel(f, file);
									Utils.Toast(1000, "保存成功", view.getLocationOnScreen());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else{
								Utils.Toast(1000, "保存失败", view.getLocationOnScreen());
							}
						}
					});
				}
			}
		});
		return items;
	}
	
	@Override
	public Class getHistoryItemView(Chat chat) {
		return HistoryMessageViewImage.class;
	}
	
	@Override
	public boolean isShowMessageCommand() {
		return true;
	}
}
