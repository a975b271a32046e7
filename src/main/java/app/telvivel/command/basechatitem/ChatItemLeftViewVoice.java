/*
 * Shows a received voice message. getView supplies a panel holding a new ChatItemVoiceView;
 * initData finds that view inside content, fills it from the chat and puts its duration in the
 * sendFail label. Right clicks on the voice view open the shared chat popup menu for mChat.
 */
package app.telvivel.command.basechatitem;

import app.ui.ViewConstant;
import app.telvivel.bean.Chat;
import app.telvivel.command.BaseChatItemWidget.ChatItemVoiceView;
import app.telvivel.command.popmenu.ChatPopupMenuManager;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ChatItemLeftViewVoice extends ChatItemLeftView {

	private ChatItemVoiceView voiceView;

	@Override
	public void initData(Chat chat) {
		super.initData(chat);
		try {
			// Uses the first ChatItemVoiceView among content's direct children; if there is none,
			// initData stops before touching any label.
			Component[] view = content.getComponents();
			for (Component v : view) {
				if (v instanceof ChatItemVoiceView) {
					voiceView = (ChatItemVoiceView) v;
					break;
				}
			}

			if (voiceView == null) {
				return;
			}

			voiceView.initData(chat);
			// For example, a duration of 5 gives the label text 5".
			sendFail.setText(voiceView.duration + "\"");

			voiceView.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (SwingUtilities.isRightMouseButton(e)) {
						ChatPopupMenuManager.getInstance().showMenu(voiceView, mChat, e);
					}
				}
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The empty body attaches no popup listener here; the right-click listener set in initData
	 * shows the menu instead.
	 */
	@Override
	protected void initPopupMenuListener(JComponent component) {
	}

	@Override
	public JComponent getView() {
		JPanel textPanel = new JPanel();
		textPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		textPanel.setBackground(ViewConstant.backColor);
		textPanel.add(new ChatItemVoiceView());
		return textPanel;
	}
}
