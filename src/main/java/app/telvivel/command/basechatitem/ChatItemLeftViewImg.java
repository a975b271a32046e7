/*
 * Shows a received image message through a ChatImagePanel embedded in the left item's text pane. A
 * left click opens the cached image file for that message through the system.
 */
package app.telvivel.command.basechatitem;

import app.ui.widget.ChatImagePanel;
import app.utils.StringUtils;
import app.utils.Utils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ChatItemLeftViewImg extends ChatItemLeftView{
	
	/**
	 * Created once in the constructor; each initData call hands it the current chat.
	 */
	private ChatImagePanel imageview;
	
	public ChatItemLeftViewImg() {
		imageview = new ChatImagePanel();
	}

	@Override
	public void initData(final Chat chat) {
		super.initData(chat);
		try {
			StyledDocument document = ChatItemLeftViewImg.this.textPane.getStyledDocument();
			SimpleAttributeSet attrSet = new SimpleAttributeSet();
			imageview.setChat(chat);
			StyleConstants.setComponent(attrSet, imageview);
			// The "\n" carries the panel as its component, so the panel appears in the text
			// instead of a line break.
			document.insertString(document.getLength(), "\n", attrSet);
		} catch (Exception e) {
			e.printStackTrace();
		}
		textPane.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				if (chat == null || StringUtils.isNullOrEmpty(chat.message)) {
					return;
				}
				// The message text is the key passed to IconUtils.getImageCache, and the returned
				// file goes straight to Utils.SystemFileOpen.
				File file = IconUtils.getImageCache(chat.message);
				Utils.SystemFileOpen(file);
			}
		});
	}
}
