/*
 * Draws a 30 by 36 close button: a dark X on a transparent label normally, and a white X on a red
 * fill while the pointer is over it. The inner adapter sets the shared in flag on enter and clears
 * it on exit and on click, and each change triggers a repaint that paintComponent resolves through
 * the flag.
 */
package app.ui.widget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class CloseIcon extends JLabel {

    private final Color defaultColor = new Color(245, 245, 245);
    private final Color focusColor = new Color(231, 68, 80);

    private final Color forgroundColor = new Color(94, 94, 94);

    private int w = 30, h = 36;
    private MouseAdapter mouseAdapter;

    /**
     * The X spans 12 to 19 horizontally and 20 to 26 vertically, a 7 by 6 mark in the lower part
     * of the 36-pixel height.
     */
    private int x1 = 12, x2 = 19, y1 = 20, y2 = 26;

    public CloseIcon() {
        mouseAdapter = new MyMouseAdapter();
        addMouseListener(mouseAdapter);
        setLayout(null);
        Dimension size = new Dimension(w, h);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        setSize(size);
        setToolTipText("关闭");

    }

    boolean in;
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (!in) {
            drawDefault(g);
        } else {
            drawPressed(g);
        }
        g.dispose();
    }

    /**
     * Only the two strokes are drawn here, with no background fill.
     */
    protected void drawDefault(Graphics g) {
        g.setColor(forgroundColor);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y2, x2, y1);

    }

    /**
     * The fill uses the fixed w and h rather than the current component size.
     */
    protected void drawPressed(Graphics g) {
        g.setColor(focusColor);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.white);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y2, x2, y1);
    }

    class MyMouseAdapter extends MouseAdapter {


        /**
         * Clearing the flag on click brings back the normal look at once, even though the pointer
         * has not left.
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            super.mouseClicked(e);
            in = false;
            repaint();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            super.mouseEntered(e);
            in = true;
            repaint();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            super.mouseExited(e);
            in = false;
            repaint();
        }
    }
}
