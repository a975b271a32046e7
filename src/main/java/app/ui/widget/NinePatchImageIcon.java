package app.ui.widget;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.net.URL;

import javax.swing.Icon;

import org.jb2011.lnf.beautyeye.utils.NinePatchHelper;
import org.jb2011.ninepatch4j.NinePatch;

/**
 * A .9.png image painted stretched over the whole component it is painted for, following the
 * image's stretch markers.
 */
public class NinePatchImageIcon implements Icon {

    private NinePatch ninePatch;

    /**
     * A url that cannot be loaded leaves the icon empty: it paints nothing.
     */
    public NinePatchImageIcon(URL url) {
        ninePatch = NinePatchHelper.createNinePatch(url, false);
    }

    /**
     * Stretches the image from (x, y) to the bottom-right corner of c.
     */
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (ninePatch == null) {
            return;
        }
        int w = c.getWidth() - x;
        int h = c.getHeight() - y;
        if (w <= 0 || h <= 0) {
            return;
        }
        ninePatch.draw((Graphics2D) g, x, y, w, h);
    }

    @Override
    public int getIconWidth() {
        return ninePatch == null ? 0 : ninePatch.getWidth();
    }

    @Override
    public int getIconHeight() {
        return ninePatch == null ? 0 : ninePatch.getHeight();
    }

    /**
     * The content area the image's padding markers leave, as insets; zero for an empty icon.
     */
    public Insets getPadding() {
        if (ninePatch == null) {
            return new Insets(0, 0, 0, 0);
        }
        int[] padding = new int[4];
        ninePatch.getPadding(padding);
        return new Insets(padding[1], padding[0], padding[3], padding[2]);
    }
}
