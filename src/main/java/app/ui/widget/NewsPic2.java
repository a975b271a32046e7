/*
 * A 20 by 20 badge label with white centered text. It paints a red rounded pill behind the text
 * only when the text is non-empty, so an empty count shows nothing.
 */
package app.ui.widget;

import app.utils.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * 首页消息提醒角标
 */
public class NewsPic2 extends JLabel {

    Dimension dimension = new Dimension(20,20);
    public NewsPic2(String text){
        super(text,SwingConstants.CENTER);
        setForeground(Color.white);
        setSize(dimension);
        setPreferredSize(dimension);
        setOpaque(false);
    }

    /**
     * Same setup as the first constructor, but the caller chooses the alignment.
     */
    public NewsPic2(String text, int horizontalAlignment) {
        super(text,horizontalAlignment);
        setForeground(Color.white);
        setSize(dimension);
        setPreferredSize(dimension);
        setOpaque(false);
    }

    @Override
    public void paintComponent(Graphics g) {
        if(!StringUtils.isNullOrEmpty(getText())) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0xff, 0x3b, 0x30));
            // The pill is 18 wide and 14 high from x 1, leaving one pixel on each side of the
            // 20-pixel width; an arc of 14 makes its short ends fully round.
            g.fillRoundRect(1,0,18,14,14,14);
            g.setColor(Color.white);
        }
        super.paintComponent(g);
        g.dispose();
    }
}
