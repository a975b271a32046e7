/*
 * Renders a centered, system-style line: the time above a gray, centered label holding the message
 * text. The avatar and the send-failure parts are hidden and never added.
 */
package app.telvivel.command.basechatitem;

import app.ui.ViewConstant;
import app.telvivel.bean.Chat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class BaseMiddleView extends BaseChatItemView {

    public BaseMiddleView() {
        super();
    }

    public BaseMiddleView(Chat chat) {
        super(chat);
    }

    @Override
    public JComponent getView() {
        // initData casts content to JLabel, so this must stay a JLabel.
        return new JLabel();
    }

    @Override
    public void initData(Chat chat) {
        // This stores the chat before the text is read; a null chat makes the message read throw.
        mChat = chat;
        content.setForeground(ViewConstant.COLOR_b6b6b6);
        content.setFont(ViewConstant.FONT_12);
        ((JLabel) content).setText(chat.message);
        content.setBackground(ViewConstant.backColor);
        ((JLabel) content).setHorizontalAlignment(SwingConstants.CENTER);
        initPopupMenuListener(content);
    }

    @Override
    public void initLayout() {
        // A single filling column, with rows centered vertically.
        setLayout(new MigLayout("ins 0", "[grow,fill]", "[center]"));
        add(time, "gaptop 10,al center,wrap");
        add(content, "wrap");
        // These parts are not added to the layout; hiding them also keeps them hidden if they are
        // ever added.
        headerIcon.setVisible(false);
        sendFailJpanel.setVisible(false);
        sendFail.setVisible(false);
    }
}
