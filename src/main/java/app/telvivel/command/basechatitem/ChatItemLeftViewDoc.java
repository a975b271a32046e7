/*
 * Shows a received file message as a ChatItemFileView card embedded in the left chat item's text
 * pane, with no bubble background. A double left click opens the locally cached copy of the file
 * through the system.
 */
package app.telvivel.command.basechatitem;

import app.utils.FileCacheUtils;
import app.utils.StringUtils;
import app.utils.Utils;
import app.telvivel.bean.Chat;
import app.telvivel.command.BaseChatItemWidget.ChatItemFileView;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ChatItemLeftViewDoc extends ChatItemLeftView {
	/**
	 * Rebuilt on each initData call and embedded in the document as a component.
	 */
	ChatItemFileView item;

	@Override
	public void initData(final Chat chat) {
		super.initData(chat);
		
		// Clears the bubble image so the file card is drawn without it.
		textPane.setBackgroundIcon(null);
		try {
			item = new ChatItemFileView(chat);
			StyledDocument document = ChatItemLeftViewDoc.this.textPane.getStyledDocument();
			SimpleAttributeSet attrSet = new SimpleAttributeSet();
			item.initData();
			StyleConstants.setComponent(attrSet, item);
			// The component attribute makes this "\n" render as the file card.
			document.insertString(document.getLength(), "\n", attrSet);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		textPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				// Single clicks do nothing. When FileCacheUtils.getFileCache returns null, nothing
				// is opened.
				if (e.getClickCount() >= 2) {
					if (chat == null || StringUtils.isNullOrEmpty(chat.message)) {
						return;
					}
					File cacheFile = FileCacheUtils.getFileCache(chat);
					if (cacheFile != null) {
						Utils.SystemFileOpen(cacheFile);
					}
				}
			}
		});
	}
}
