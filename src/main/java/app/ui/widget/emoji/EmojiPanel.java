/*
 * Builds a fixed-size grid of clickable emoji images and reports which one was chosen. Each cell
 * is a label holding an EmojiIcon built from the file name, word and index found at the same
 * position in the EmojiConstant arrays. A left click hides the owning popup menu and passes the
 * icon to the selection callback, so the callback must be set before any click.
 */
package app.ui.widget.emoji;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * 表情面板
 */
public class EmojiPanel extends JPanel {

    /**
     * 7 rows by 15 columns gives exactly the 105 cells that icons is sized for.
     */
    private GridLayout gridLayout = new GridLayout(7,15);
    private JLabel[] icons;
    private EmojiPopUpUI.EmojiPopUpUISelect emojiPopUpUISelect;

    /**
     * 菜单Menu
     */
    private JPopupMenu menu;

    public EmojiPanel(JPopupMenu menu) {
        // Every index from 0 to 104 is read from EMOJI_SRC and EMOJI_WORD, so both arrays need at
        // least 105 entries.
        icons = new JLabel[105];
        this.menu = menu;
        initView();
    }

    public void setEmojiPopUpUISelect(EmojiPopUpUI.EmojiPopUpUISelect emojiPopUpUISelect) {
        this.emojiPopUpUISelect = emojiPopUpUISelect;
    }

    private void initView() {
        // 420 / 15 = 28 and 196 / 7 = 28, so each grid cell fits the 28 by 28 scaled icon. All
        // four sizes are set so the panel keeps this size.
        Dimension dimension = new Dimension(420, 196);
        this.setPreferredSize(dimension);
        this.setSize(dimension);
        this.setMaximumSize(dimension);
        this.setMinimumSize(dimension);

        this.setLayout(gridLayout);
        for (int i = 0; i < icons.length; i++) {

            String fileName = EmojiConstant.EMOJI_PATH + EmojiConstant.EMOJI_SRC[i];
            EmojiIcon emojiIcon = new EmojiIcon(this.getClass().getResource(fileName), EmojiConstant.EMOJI_WORD[i], i);
            // The scaled image replaces the icon's own image, so the same EmojiIcon, with its word
            // and index, is what a click later returns.
            emojiIcon.setImage(emojiIcon.getImage().getScaledInstance(28, 28, Image.SCALE_DEFAULT));
            icons[i] = new JLabel(emojiIcon, JLabel.CENTER);
            icons[i].setBorder(BorderFactory.createLineBorder(new Color(225, 225, 225), 1));
            icons[i].setToolTipText(EmojiConstant.EMOJI_WORD[i]);
            icons[i].addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        JLabel label = (JLabel) e.getSource();
                        EmojiIcon emojiIcon = (EmojiIcon) label.getIcon();

                        // Resets the hover border before hiding the menu so the clicked cell is
                        // not left highlighted.
                        label.setBorder(BorderFactory.createLineBorder(new Color(225, 225, 225), 1));
                        EmojiPanel.this.menu.setVisible(false);
                        emojiPopUpUISelect.selectEmoji(emojiIcon);
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    ((JLabel) e.getSource()).setBorder(BorderFactory.createLineBorder(Color.BLUE));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    ((JLabel) e.getSource()).setBorder(BorderFactory.createLineBorder(new Color(225, 225, 225), 1));
                }
            });
            this.add(icons[i]);
        }
    }

    /**
     * Returns the internal array itself, which the popup uses to reach every label.
     */
    public JLabel[] getIcons() {
        return icons;
    }
}
