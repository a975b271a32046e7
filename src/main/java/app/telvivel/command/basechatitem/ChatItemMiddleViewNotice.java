/*
 * Shows a to-do reminder as a full-width middle row: a round icon on the left, a fixed title with
 * the message time and text beside it, and a thin divider along the bottom. getView must run
 * before initData, because initData writes into the view that getView creates and stores.
 * initLayout drops the avatar and send-fail areas and gives content a fixed size.
 */
package app.telvivel.command.basechatitem;

import app.ui.ViewConstant;
import app.ui.componentview.BasePanel;
import app.ui.widget.CircleImageView;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ChatItemMiddleViewNotice extends BaseChatItemView {
	ChatItemMiddleView view; 
	
	public ChatItemMiddleViewNotice() {
		super();
	}
	
	public ChatItemMiddleViewNotice(Chat chat) {
		super(chat);
	}
	
	@Override
	public JComponent getView() {
		// Kept in the field so initData can reach its icon and labels.
		view = new ChatItemMiddleView();
		return view;
	}


	/**
	 * Does not call the parent. The title is a fixed string, and the message line is the time, a
	 * tab and then the message text, so chat must be non-null.
	 */
	@Override
	public void initData(Chat chat) {
		this.mChat = chat;
		view.title.setText("待办提醒");
		view.message.setText(chat.messagetime + "\t" + chat.message);
		view.icon.setOutline(true);
		IconUtils.setImageResourceByName(view.icon, "notice_tixing.png", "", 64, 64);
	}

	@Override
	public void initLayout() {
		remove(headerIcon);
		remove(sendFailJpanel);
		setLayout(new MigLayout("ins 0","[grow,fill]","[center]"));
		add(time,	"gaptop 10,al center,wrap");
		// The content is 15 pixels narrower than the chat window and fixed at 64 high, the same as
		// the icon size.
		int size = ViewConstant.SIZE_CHAT_WINDOW_WIDTH - 15;
		add(content, "w "+size+"!,h 64!,wrap");
	}
	
	public class ChatItemMiddleView extends BasePanel {
		CircleImageView icon;
		JLabel title, message;
		
		@Override
		public void init() {
			setOpaque(true);
			setBackground(ViewConstant.backColor);
			// Two columns, the icon and then a growing text column, and two rows: the title at the
			// top and the message at the bottom, with the icon spanning both.
			setLayout(new MigLayout("ins 0","[]5[grow,fill]","[top][bottom]"));
		}

		@Override
		public void initCompoent() {
			icon = new CircleImageView();
			title = new JLabel();
			message = new JLabel();
			
			title.setFont(new Font("default", Font.PLAIN, 14));
			title.setForeground(new Color(34, 34, 34));
			message.setFont(new Font("default", Font.PLAIN, 12));
			message.setForeground(new Color(102, 102, 102));
		}

		@Override
		public void initView() {
			add(icon, "gapleft 10,span 1 2");
			add(title, "wrap,growx");
			add(message, "wrap,growx,gapbottom 3");
			
			// Fonts and colors are set again here from ViewConstant, so whichever of initCompoent
			// and initView runs last decides them.
			title.setFont(ViewConstant.FONT_14);
			title.setForeground(ViewConstant.COLOR_222222);
			message.setFont(ViewConstant.FONT_12);
			message.setForeground(ViewConstant.COLOR_666666);
		}

		@Override
		public void initListener() {
			
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// A one-pixel grey line on the bottom row of pixels divides this item from the next.
			g.setColor(new Color(200, 200, 200));
			g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
		}
		
	}
}
