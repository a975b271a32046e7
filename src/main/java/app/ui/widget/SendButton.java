/*
 * A send button drawn as a label: a rounded shape in ViewConstant.COLOR_de3031 covers the whole
 * component, and the label text is painted on top in near-white that turns pure white while the
 * pointer is over it. Every constructor runs init, which fixes the size at 60 by 26, sets the
 * font, forces centered alignment and attaches the hover listener. No click behavior is defined
 * here.
 */
package app.ui.widget;

import app.ui.ViewConstant;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class SendButton extends JLabel {

    public SendButton(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        init();
    }

    public SendButton(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        init();
    }

    public SendButton(String text) {
        super(text);
        init();
    }

    public SendButton(Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);
        init();
    }

    public SendButton(Icon image) {
        super(image);
        init();
    }

    public SendButton() {
        init();
    }

    private void init(){
        setForeground(new Color(235,235,235));
        setBackground(ViewConstant.backColor);
        setHorizontalAlignment(SwingConstants.CENTER);
        Dimension size = new Dimension(60, 26);
        setPreferredSize(size);
        setSize(size);
        setFont(ViewConstant.FONT_14);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                setForeground(Color.white);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setForeground(new Color(235,235,235));
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        int w = getWidth(), h = getHeight();
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        //绘制背景
        g2d.setColor(ViewConstant.COLOR_de3031);
        // The arc size equals the height of 26, so at that height the short sides are full
        // semicircles.
        g2d.fillRoundRect(0, 0, w, h, 26, 26);
        //绘制文本
        super.paintComponent(g);
        g.dispose();
    }
}
