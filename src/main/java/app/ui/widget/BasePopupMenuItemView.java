/*
 * Builds one row of a popup menu: a label kept centered by glue on both sides inside a transparent
 * box panel, on an opaque panel whose background switches between two constant colors on hover.
 * Callers set the text, icon and an optional background image through the listener interface, and
 * register a click action with OnClick. A left click hides the parent when it is a
 * BaseMenuItemsPopup, removes the hover listener and the listener that fired, and then runs the
 * action.
 */
package app.ui.widget;

import app.ui.ViewConstant;
import app.ui.interf.BaseMenuItemsPopup;
import app.ui.interf.BasePopupMenuItemListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BasePopupMenuItemView extends JPanel implements BasePopupMenuItemListener {
    /**
     * Glue before and after content keeps the label centered however wide the item grows. root is
     * left transparent so the hover color of the outer panel shows through.
     */
    public JPanel root = new JPanel();
    public JLabel content = new JLabel();
    private Image img;


    public BasePopupMenuItemView() {
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(85, 32));
        setBorder(BorderFactory.createEmptyBorder());
        root.setLayout(new BoxLayout(root, BoxLayout.X_AXIS));
        root.add(Box.createHorizontalGlue());
        root.add(content);
        root.setOpaque(false);
        root.add(Box.createHorizontalGlue());
        root.setBorder(BorderFactory.createEmptyBorder());
        add(root);
        setOpaque(true);
        setBackground(ViewConstant.COLOR_fafafa);
        initListener();
    }

    /**
     * The text is always replaced, but a null font or color leaves the label's current value in
     * place.
     */
    @Override
    public void setText(String name, Font font, Color fontColor) {
        content.setText(name);
        if(font != null) {
            content.setFont(font);
        }
        if(fontColor != null) {
            content.setForeground(fontColor);
        }
    }

    @Override
    public void setIcon(Icon icon) {
        content.setIcon(icon);
    }

    /**
     * Kept in a field so that the click handler can remove it by reference.
     */
    final MouseAdapter mouseAdapter = new MouseAdapter() {
        @Override
        public void mouseExited(MouseEvent e) {
            setBackground(ViewConstant.COLOR_fafafa);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            setBackground(ViewConstant.COLOR_e8e8e8);
        }
    };

    private void initListener(){
        addMouseListener(mouseAdapter);
    }

    /**
     * Each call adds another listener. With a null r the click is ignored and every listener stays
     * attached. The parent is hidden before r runs, so the action already sees the popup closed.
     */
    @Override
    public void OnClick(Runnable r){
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                //单击左键
                if(SwingUtilities.isLeftMouseButton(e)) {
                    if (r == null)
                        return;
                    removeMouseListener(this);
                    removeMouseListener(mouseAdapter);
                    Container parent = getParent();
                    if (parent != null && parent instanceof BaseMenuItemsPopup) {
                        parent.setVisible(false);
                    }
                    r.run();
                }
            }
        });
    }

    /**
     * This overloads the Color setter of JComponent with an image. A null argument is ignored, so
     * any earlier image stays.
     */
    @Override
    public void setBackground(Image img) {
        if(img != null) {
            this.img = img;
            repaint();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if(img != null) {
            // Drawn after super.paintComponent, so the image is stretched over the whole panel and
            // covers the hover fill.
            g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
        }
    }
}
