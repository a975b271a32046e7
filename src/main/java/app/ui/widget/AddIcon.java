/*
 * Draws a fixed 24 by 24 plus sign on a light square that turns slightly darker while the pointer
 * is over it. The inner mouse adapter sets the shared in flag on enter, clears it on exit, and
 * asks for a repaint each time. paintComponent reads that flag to choose between the two drawing
 * methods, which differ only in their fill color.
 */
package app.ui.widget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class AddIcon extends JPanel {

    private final Color defaultColor = new Color(220, 220, 220);
    private final Color focusColor = new Color(209, 209, 209);

    private final Color forgroundColor = new Color(88, 88, 88);

    /**
     * Both values set the fixed size in the constructor and the fill rectangle. The cross strokes
     * from 6 to 18 stay centered on 12 only while both remain 24.
     */
    private int w = 24, h = 24;
    private MouseAdapter mouseAdapter = new MyMouseAdapter();

    public AddIcon() {
        addMouseListener(mouseAdapter);
        setLayout(null);
        Dimension size = new Dimension(w, h);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        setSize(size);
        setToolTipText("发起群聊");
    }

    /**
     * Only the mouse adapter changes this flag, and it is read on every paint to pick the fill
     * color.
     */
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
        g.setColor(defaultColor);
        g.fillRect(0,0,w,h);
        g.setColor(forgroundColor);
        // The horizontal and vertical strokes both span 6 to 18 and cross at 12, the center of the
        // 24-pixel square.
        g.drawLine(6,12,18,12);
        g.drawLine(12,6,12,18);

    }

    protected void drawPressed(Graphics g) {
        g.setColor(focusColor);
        g.fillRect(0,0,w,h);
        g.setColor(forgroundColor);
        g.drawLine(6,12,18,12);
        g.drawLine(12,6,12,18);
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
