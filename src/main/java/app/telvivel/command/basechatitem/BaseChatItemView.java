/*
 * Base of the chat-window message rows, holding the avatar, name, time, a send-failure label and a
 * content component supplied by the subclass. The constructor runs a fixed order. First init calls
 * getView to build the content, then the subclass's initLayout places the parts, then initListener
 * wires avatar clicks. initData is called later to bind a Chat, and subclasses call
 * initPopupMenuListener to add the right-click menu.
 */
package app.telvivel.command.basechatitem;

import app.ui.JDialog.UserDetailDialog;
import app.ui.ViewConstant;
import app.ui.widget.ImageJpanelNew;
import app.ui.widget.RTextPane;
import app.utils.StringUtils;
import app.telvivel.bean.Chat;
import app.telvivel.command.popmenu.ChatPopupMenuManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public abstract class BaseChatItemView extends JPanel {

    /**
     * This stays null until init assigns the component returned by getView.
     */
    public JComponent content;
    public ImageJpanelNew headerIcon = new ImageJpanelNew();
    public JPanel sendFailJpanel;
    public JLabel sendFail = new JLabel();
    public JLabel time = new JLabel();
    public JLabel name = new JLabel();
    public RTextPane textPane = new RTextPane();
    /**
     * The constructor and subclass initData set this; listeners read it at click time, so they use
     * the latest Chat.
     */
    public Chat mChat;

    public BaseChatItemView() {
        // Rows built this way have a null mChat until initData runs, and avatar clicks are ignored
        // until then.
        this(null);
    }

    public BaseChatItemView(Chat chat) {
        mChat = chat;
        setOpaque(false);
        setBackground(ViewConstant.backColor);
        Dimension minSize = new Dimension(100, 32);
        setMinimumSize(minSize);
        // init must run first because initLayout adds content. getView and initLayout are
        // overridable calls made from the constructor, so they run before any subclass field
        // initializers.
        init();
        initLayout();
        initListener();
    }

    private final void init() {
        content = getView();
        sendFailJpanel = new JPanel();
        sendFailJpanel.setBackground(ViewConstant.backColor);
        sendFailJpanel.setLayout(new BorderLayout());
        sendFailJpanel.add(sendFail, BorderLayout.CENTER);

        // The avatar is a fixed square of the chat icon size.
        setCompoentSizeAndBack(headerIcon, new Dimension(ViewConstant.SIZE_PIC_CHAT_ICON, ViewConstant.SIZE_PIC_CHAT_ICON));
        time.setFont(ViewConstant.FONT_12);
        time.setForeground(ViewConstant.COLOR_b6b6b6);
        time.setHorizontalAlignment(SwingConstants.CENTER);

        textPane.setFont(ViewConstant.FONT_12);
        textPane.setForeground(ViewConstant.COLOR_222222);

        time.setBackground(ViewConstant.backColor);
        name.setBackground(ViewConstant.backColor);

    }

    /**
     * Preferred, maximum, minimum and current size are all set to the same value, so layout
     * managers cannot stretch or shrink the component.
     */
    protected void setCompoentSizeAndBack(JComponent component, Dimension dimension) {
        component.setBackground(ViewConstant.backColor);
        component.setPreferredSize(dimension);
        component.setMaximumSize(dimension);
        component.setMinimumSize(dimension);
        component.setSize(dimension);
    }

    public abstract JComponent getView();

    public abstract void initData(Chat chat);

    public abstract void initLayout();

    protected void initListener() {
        headerIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks are ignored when there is no Chat or no sender.
                if (mChat == null || StringUtils.isNullOrEmpty(mChat.form)) return;
                // The sender id, after StringUtils.deleteMH, opens the user detail dialog at the
                // click point on the avatar.
                UserDetailDialog userDetailDialog = new UserDetailDialog(StringUtils.deleteMH(mChat.form));
                userDetailDialog.show(headerIcon, e.getX(), e.getY());
            }
        });
    }

    protected void initPopupMenuListener(final JComponent view) {
        if (textPane == null) return;
        textPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only right clicks open the menu, which receives the given view, the current
                // mChat and the event.
                if (SwingUtilities.isRightMouseButton(e)) {
                    ChatPopupMenuManager.getInstance().showMenu(view, mChat, e);
                }

            }
        });
    }
}
