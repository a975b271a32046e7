package app.ui.widget.allBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * A soft shadow painted in the border area: shadowSize rings whose alpha rises from nearly 0 at
 * the outer edge to shadowAlpha next to the content. The position chooses the shadowed sides:
 * center() all four, top() the top side, topLeft() the top and left sides. The insets reserve
 * shadowSize on those sides, so pack() makes room for the shadow.
 */
public class ShadowBorder extends AbstractBorder {

    private final Color shadowColor;
    private final float shadowAlpha;
    private final int shadowSize;
    private final boolean top, left, bottom, right;

    private ShadowBorder(Builder builder) {
        this.shadowColor = builder.shadowColor;
        this.shadowAlpha = builder.shadowAlpha;
        this.shadowSize = builder.shadowSize;
        this.top = builder.top;
        this.left = builder.left;
        this.bottom = builder.bottom;
        this.right = builder.right;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.top = top ? shadowSize : 0;
        insets.left = left ? shadowSize : 0;
        insets.bottom = bottom ? shadowSize : 0;
        insets.right = right ? shadowSize : 0;
        return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        if (shadowSize <= 0) {
            return;
        }
        Graphics g2 = g.create();
        // Ring i lies i pixels inside the outer edge on every shadowed side; ring 0 is the
        // faintest, the ring next to the content the strongest.
        for (int i = 0; i < shadowSize; i++) {
            int alpha = Math.round(255 * shadowAlpha * (i + 1) / shadowSize);
            g2.setColor(new Color(shadowColor.getRed(), shadowColor.getGreen(), shadowColor.getBlue(),
                    Math.max(0, Math.min(255, alpha))));
            int x1 = x + (left ? i : 0);
            int y1 = y + (top ? i : 0);
            int x2 = x + width - 1 - (right ? i : 0);
            int y2 = y + height - 1 - (bottom ? i : 0);
            if (top) {
                g2.drawLine(x1, y1, x2, y1);
            }
            if (bottom) {
                g2.drawLine(x1, y2, x2, y2);
            }
            // The side lines leave out the corner pixels the top and bottom lines already drew.
            int sy1 = top ? y1 + 1 : y1;
            int sy2 = bottom ? y2 - 1 : y2;
            if (left && sy1 <= sy2) {
                g2.drawLine(x1, sy1, x1, sy2);
            }
            if (right && sy1 <= sy2) {
                g2.drawLine(x2, sy1, x2, sy2);
            }
        }
        g2.dispose();
    }

    /**
     * Defaults: black, alpha 0.5, size 5, centred (all four sides).
     */
    public static class Builder {
        private Color shadowColor = Color.black;
        private float shadowAlpha = 0.5f;
        private int shadowSize = 5;
        private boolean top = true, left = true, bottom = true, right = true;

        private Builder() {
        }

        public Builder shadowColor(Color color) {
            this.shadowColor = color;
            return this;
        }

        public Builder shadowAlpha(float alpha) {
            this.shadowAlpha = alpha;
            return this;
        }

        public Builder shadowSize(int size) {
            this.shadowSize = size;
            return this;
        }

        /**
         * Shadow on all four sides.
         */
        public Builder center() {
            return sides(true, true, true, true);
        }

        /**
         * Shadow on the top side only.
         */
        public Builder top() {
            return sides(true, false, false, false);
        }

        /**
         * Shadow on the top and left sides.
         */
        public Builder topLeft() {
            return sides(true, true, false, false);
        }

        private Builder sides(boolean top, boolean left, boolean bottom, boolean right) {
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
            return this;
        }

        public Border build() {
            return new ShadowBorder(this);
        }
    }
}
