/*
 * Base for chat items sent by the current user, laid out on the right. getView wraps textPane in a
 * right-aligned panel with a nine-patch bubble behind it. initData hooks the popup menu onto
 * textPane and fills the avatar and name from the logged-in user's info rather than from the chat.
 * initLayout places the time, name, avatar and content in a MigLayout grid.
 */
package app.telvivel.command.basechatitem;

import app.App;
import app.ui.ViewConstant;
import app.ui.widget.NinePatchImageIcon;
import app.ui.widget.RJpanel;
import app.dalbeTor.ImageLoaderForPanelNew;
import app.telvivel.bean.Chat;

import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

/**
 * 聊天窗口右边基础item view，包含基础布局
 */
public abstract class ChatItemRightView extends BaseChatItemView {

	public ChatItemRightView() {
		super();
	}
	
	public ChatItemRightView(Chat chat) {
		super(chat);
	}

	@Override
	public JComponent getView() {
		// The bubble image comes from ViewConstant's nine-patch resource path for right-hand
		// items.
		NinePatchImageIcon icon= new NinePatchImageIcon(getClass().getResource(ViewConstant.PIC_9PNG_RESOURCE_PATH + ViewConstant.RIGHT_CHATITEM));
		textPane.setEditable(false);
		textPane.setBackgroundIcon(icon);
		
		RJpanel textPanel = new RJpanel();
		textPanel.setBackground(ViewConstant.backColor);
		textPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		textPanel.addView(textPane);
		textPanel.add(textPane);
		return textPanel;
	}
	

	@Override
	public void initData(Chat chat) {
		this.mChat = chat;
		try{
			initPopupMenuListener(textPane);
			try {
				// An avatar failure is caught on its own, so the name is still set. The loader
				// uses the default personal icon at chat-icon size.
				String headerUrl = App.getInstance().getUserInfo().getData().getImgUrl();
				new ImageLoaderForPanelNew().setDefaultImage(ViewConstant.PERSONAL_SMALL_ICON, ViewConstant.SIZE_PIC_CHAT_ICON, ViewConstant.SIZE_PIC_CHAT_ICON).setImageSize(ViewConstant.SIZE_PIC_CHAT_ICON, ViewConstant.SIZE_PIC_CHAT_ICON)
				.display(headerIcon, headerUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String username = App.getInstance().getUserInfo().getData().getName();
			name.setText(username);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void initLayout() {
		// Three columns: a growing spacer side, the content and then the avatar. The time spans
		// the top row, centered.
		setLayout(new MigLayout("ins 2 10 2 10","[]5[grow]10[]","[grow,top]"));
		add(time, "gaptop 10,span,wrap,al center");
		add(name,"span 2 1,align right");
		add(headerIcon,"wmax pref,wrap,span 1 2");
		add(Box.createHorizontalStrut(0), "pushx,align right");
		// Index 0 places the send-fail panel before the message inside content.
		content.add(sendFailJpanel,0);
		int size = ViewConstant.SIZE_CHAT_WINDOW_WIDTH - 175;
		// The content width is at least 60, prefers 180 and is at most the window width minus 175;
		// its height is at least 32.
		add(content,"growy,growx,align right,gaptop 0,w 60:180:" + size + ",h 32::");
	}
}
