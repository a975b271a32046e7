/*
 * Draws a 30 by 36 minimize button: a single dark horizontal stroke, with a light gray square
 * behind it while the pointer is over it. The inner adapter sets the shared in flag on enter,
 * clears it on exit, and repaints, and paintComponent picks the drawing method from that flag.
 * Clicks are not handled here.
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

public class MinIcon extends JLabel {

    private final Color defaultColor = new Color(245, 245, 245);
    private final Color focusColor = new Color(229, 229, 229);

    private final Color forgroundColor = new Color(94, 94, 94);

    private int w = 30, h = 36;
    private MouseAdapter mouseAdapter = new MyMouseAdapter();

    public MinIcon() {
        addMouseListener(mouseAdapter);
        setLayout(null);
        Dimension size = new Dimension(w, h);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        setSize(size);
        setToolTipText("最小化");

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

    protected void drawDefault(Graphics g) {
        g.setColor(forgroundColor);
        // An 8-pixel stroke from x 11 to 19 at y 25, low in the 36-pixel height.
        g.drawLine(11, 25, 19, 25);

    }

    protected void drawPressed(Graphics g) {
        g.setColor(focusColor);
        // The fill uses the fixed w and h rather than the current component size.
        g.fillRect(0, 0, w, h);
        g.setColor(forgroundColor);
        g.drawLine(11, 25, 19, 25);
    }

    class MyMouseAdapter extends MouseAdapter {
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
