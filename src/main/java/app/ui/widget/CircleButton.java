/*
 * A label with its foreground color taken from ViewConstant, centered content, and a rounded
 * outline drawn before the label paints its own text and icon. Every constructor ends in init,
 * which overrides any alignment argument with center.
 */
package app.ui.widget;

import app.ui.ViewConstant;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * 带圆角边框的标签按钮
 */
public class CircleButton extends JLabel {
    public CircleButton(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        init();
    }

    public CircleButton(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        init();
    }

    public CircleButton(String text) {
        super(text);
        init();
    }

    public CircleButton(Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);
        init();
    }

    public CircleButton(Icon image) {
        super(image);
        init();
    }

    public CircleButton() {
        init();
    }

    private void init(){
        setForeground(ViewConstant.COLOR_BUTTON_NEW);
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The size is read at paint time, so the border follows any resize made by the layout.
        int w = getWidth(), h = getHeight();
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        //绘制边框
        g2d.setColor(ViewConstant.COLOR_de3031);
        // The outline is inset by one pixel so the stroke stays inside the component, and its
        // corner arcs are 15 pixels wide and high.
        g2d.drawRoundRect(1, 1, w - 2, h - 2, 15, 15);
        //绘制文本
        super.paintComponent(g);
        g.dispose();
    }
}
