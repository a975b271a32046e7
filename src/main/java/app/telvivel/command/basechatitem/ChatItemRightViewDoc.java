/*
 * Renders a file message in the right-hand chat bubble. After the base view is set up, a
 * ChatItemFileView built from the chat is embedded into the text pane's styled document as a
 * component. A double left-click on the pane opens the cached copy of the file with the system
 * handler.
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

public class ChatItemRightViewDoc extends ChatItemRightView
{
    /**
     * File view embedded in the pane; a new one is built each time initData runs.
     */
    ChatItemFileView item;

    @Override
    public void initData(final Chat chat)
    {
        super.initData(chat);

        // The background icon is cleared so the embedded file view is drawn without it.
        textPane.setBackgroundIcon(null);

        try {
            item = new ChatItemFileView(chat);
            StyledDocument styledDocument = textPane.getStyledDocument();
            SimpleAttributeSet attributeSet = new SimpleAttributeSet();
            item.initData();
            // The newline inserted with this component attribute is the character the pane renders
            // as the file view; inserting at getLength places it after whatever the base view
            // already wrote.
            StyleConstants.setComponent(attributeSet, item);
            styledDocument.insertString(styledDocument.getLength(), "\n", attributeSet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        textPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Single clicks and other buttons are ignored, so only a double left-click opens
                // the file.
                if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() < 2)
                    return;

                if (chat != null && !StringUtils.isNullOrEmpty(chat.message)) {
                    File f = FileCacheUtils.getFileCache(chat);
                    // Nothing is opened when the cache lookup returns null.
                    if (f != null) {
                        Utils.SystemFileOpen(f);
                    }
                }
            }
        });
    }
}
