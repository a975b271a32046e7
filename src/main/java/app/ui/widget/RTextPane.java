package app.ui.widget;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextPane;

/**
 * The text pane of a chat bubble or history row. With a background icon it is transparent, paints
 * the nine-patch stretched to its size under the text, and keeps the text inside the image's
 * padding. Without one it is an ordinary opaque text pane.
 */
public class RTextPane extends JTextPane {

    private NinePatchImageIcon backgroundIcon;
    private Insets defaultMargin;

    public RTextPane() {
        super();
        defaultMargin = getMargin();
    }

    /**
     * null removes the background image.
     */
    public void setBackgroundIcon(NinePatchImageIcon icon) {
        this.backgroundIcon = icon;
        setOpaque(icon == null);
        setMargin(icon == null ? defaultMargin : icon.getPadding());
        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (backgroundIcon != null) {
            backgroundIcon.paintIcon(this, g, 0, 0);
        }
        super.paintComponent(g);
    }
}
