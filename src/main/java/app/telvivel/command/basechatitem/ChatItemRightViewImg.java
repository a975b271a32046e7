/*
 * Shows an image message in the right-hand bubble by embedding a ChatImagePanel into the text
 * pane's document. Any left click opens the cached image with the system handler.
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

public class ChatItemRightViewImg extends ChatItemRightView
{
    /**
     * Created once per view and rebound to whichever chat is passed to initData.
     */
    private ChatImagePanel imageview = new ChatImagePanel();

    @Override
    public void initData(final Chat chat)
    {
        super.initData(chat);

        try {
            StyledDocument styledDocument = textPane.getStyledDocument();
            SimpleAttributeSet attributeSet = new SimpleAttributeSet();

            imageview.setChat(chat);

            StyleConstants.setComponent(attributeSet, imageview);
            // The inserted newline carries the component attribute, so the pane draws the image
            // panel at the end of the document.
            styledDocument.insertString(styledDocument.getLength(), "\n", attributeSet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        textPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Unlike the file view, a single left click is enough; other buttons are ignored.
                if (!SwingUtilities.isLeftMouseButton(e))
                    return;

                if (chat != null && !StringUtils.isNullOrEmpty(chat.message)) {
                    // The cache file is looked up by the message text, and no null check is made
                    // before opening it.
                    File imageCache = IconUtils.getImageCache(chat.message);
                    Utils.SystemFileOpen(imageCache);
                }
            }
        });
    }
}
