/*
 * Shows an image message by embedding a ChatImagePanel in the history row's pane, with the Chat
 * passed to it through setChat. A left click looks up the cached image file, using the message as
 * the key, and opens it with the system viewer.
 */
package app.telvivel.command.baseHistoryMessageItemView;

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

public class HistoryMessageViewImage extends BaseHistoryMessageItemView {
    /**
     * Each row view has one panel, which setData reuses.
     */
    private ChatImagePanel imageview = new ChatImagePanel();

    @Override
    public void setData(final Chat chat) {
        try {
            StyledDocument styledDocument = textPane.getStyledDocument();
            SimpleAttributeSet simpleAttributeSet = new SimpleAttributeSet();
            imageview.setChat(chat);
            StyleConstants.setComponent(simpleAttributeSet, imageview);
            // The newline carries the component attribute, so the panel appears inline in the pane
            // instead of the text.
            styledDocument.insertString(styledDocument.getLength(), "\n", simpleAttributeSet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        textPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Right and middle clicks are ignored.
                if (!SwingUtilities.isLeftMouseButton(e)) return;
                if (chat == null || StringUtils.isNullOrEmpty(chat.message)) return;
                // chat.message serves as the key for the local image cache, and the resulting File
                // is handed to the system opener.
                File file = IconUtils.getImageCache(chat.message);
                Utils.SystemFileOpen(file);
            }
        });
    }

}
