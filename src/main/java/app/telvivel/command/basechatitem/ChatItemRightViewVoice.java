/*
 * Displays a voice message on the right side. getView supplies a right-aligned white panel holding
 * a new ChatItemVoiceView. initData later looks for a ChatItemVoiceView among the children of
 * content, binds it to the chat, shows its duration in the sendFail label and attaches a
 * right-click popup menu to it.
 */
package app.telvivel.command.basechatitem;

import app.telvivel.bean.Chat;
import app.telvivel.command.BaseChatItemWidget.ChatItemVoiceView;
import app.telvivel.command.popmenu.ChatPopupMenuManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ChatItemRightViewVoice extends ChatItemRightView
{
    /**
     * Stays null when content holds no voice view; initData then stops after the base setup.
     */
    private ChatItemVoiceView voiceView;

    @Override
    public void initData(final Chat chat)
    {
        super.initData(chat);

        try {
            for (Component component : content.getComponents()) {
                if (component instanceof ChatItemVoiceView) {
                    voiceView = ((ChatItemVoiceView) component);
                    break;
                }
            }
            if (voiceView == null) return;
            voiceView.initData(chat);
            // The duration gets a trailing double quote, so a duration of 5 is shown as 5".
            sendFail.setText(voiceView.duration + "\"");
            voiceView.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    if (SwingUtilities.isRightMouseButton(e)) {
                        // Passes the inherited mChat field rather than the chat parameter.
                        ChatPopupMenuManager.getInstance().showMenu(voiceView, mChat, e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a panel holding an unbound voice view, which initData then finds and binds.
     */
    @Override
    public JComponent getView()
    {
        JPanel jPanel = new JPanel();
        jPanel.setBackground(Color.white);
        jPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        jPanel.add(new ChatItemVoiceView());
        return jPanel;
    }

    /**
     * Left empty for this view type; the right-click menu comes from the listener added to the
     * voice view in initData instead.
     */
    @Override
    protected void initPopupMenuListener(JComponent view)
    {

    }
}
