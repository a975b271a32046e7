package app.ui.widget;

import java.awt.Dimension;

/**
 * An image panel with a display size w x h; setAllSize stores it and pins the panel to it, so the
 * image is painted at that size.
 */
public class BaseImagePanel extends ImageJpanelNew {

    protected int w;
    protected int h;

    public BaseImagePanel() {
        super();
    }

    public void setAllSize(int w, int h) {
        this.w = w;
        this.h = h;
        Dimension size = new Dimension(w, h);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        setSize(size);
        // The panel may sit inside a text pane; revalidate lets the pane lay it out again.
        revalidate();
        repaint();
    }
}
