package app.ui.widget;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * A panel that paints its image scaled to the panel's size, so an avatar of any size fills its
 * fixed slot.
 */
public class ImageJpanelNew extends JPanel {

    protected Image img;

    public ImageJpanelNew() {
        super();
    }

    public void setImg(Image img) {
        this.img = img;
        repaint();
    }

    /**
     * The image is drawn at the panel's size; w and h are the size the caller prepared it for.
     */
    public void setImg(Image img, int w, int h) {
        this.img = img;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (img == null) {
            return;
        }
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.drawImage(img, 0, 0, getWidth(), getHeight(), this);
        g2d.dispose();
    }
}
