/*
 * A popup menu that hosts the emoji grid inside a transparent menu item. The popup passes itself
 * to the panel so a click can hide it. Only the second constructor installs the selection
 * callback; the no-argument one leaves it unset. When the popup hides, each emoji label is handed
 * to JViewUtils.removeAllListenersByJCompent.
 */
package app.ui.widget.emoji;

import app.ui.interf.BaseJPopupMenu;
import app.dalbeTor.JViewUtils;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JMenuItem;

/**
 * 表情窗口
 */
public class EmojiPopUpUI extends BaseJPopupMenu {

    private JMenuItem item;
    EmojiPanel emojiPanel;

    public EmojiPopUpUI() {
        super();

        // Larger than the 420 by 196 panel by 20 by 14, leaving a margin around the grid.
        Dimension dimension = new Dimension(440, 210);
        setPreferredSize(dimension);
        setMaximumSize(dimension);
        setMinimumSize(dimension);
        setSize(dimension);

        setOpaque(false);
        item = new JMenuItem();
        item.setOpaque(false);
        emojiPanel = new EmojiPanel(this);
        item.add(emojiPanel);
        add(item);
    }

    public EmojiPopUpUI(EmojiPopUpUISelect emojiPopUpUISelect) {
        super();

        Dimension dimension = new Dimension(440, 210);
        setPreferredSize(dimension);
        setMaximumSize(dimension);
        setMinimumSize(dimension);
        setSize(dimension);

        setOpaque(false);
        item = new JMenuItem();
        item.setOpaque(false);
        emojiPanel = new EmojiPanel(this);
        emojiPanel.setEmojiPopUpUISelect(emojiPopUpUISelect);
        item.add(emojiPanel);
        add(item);
    }

    @Override
    public void onHide() {
        // The base hide logic runs first, then each label from the panel is processed.
        super.onHide();
        JLabel[] labels = emojiPanel.getIcons();
        if (labels != null) {
            for (JLabel l : labels) {
                JViewUtils.removeAllListenersByJCompent(l);
            }
        }
    }

    /**
     * Receives the EmojiIcon of the cell that was left-clicked.
     */
    public interface EmojiPopUpUISelect {
        public void selectEmoji(EmojiIcon emojiIcon);
    }
}
