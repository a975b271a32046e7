package app.ui.widget;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel that keeps its text view within its own width: a view wider than the room left in the
 * panel gets that width and the height of its text wrapped to it. The height depends on the width
 * the layout gives the panel, so after a layout that changes it the panel asks for another one.
 */
public class RJpanel extends JPanel {

    private JComponent view;
    /**
     * The preferred height the parent was last told.
     */
    private int reportedHeight = -1;
    private boolean relayoutPending;

    public RJpanel() {
        super();
    }

    /**
     * Registers view (which the caller also adds to this panel) as the view to keep within the
     * panel's width.
     */
    public void addView(JComponent view) {
        this.view = view;
    }

    @Override
    public Dimension getPreferredSize() {
        if (view == null || isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        fitView(getWidth());
        Dimension size = super.getPreferredSize();
        reportedHeight = size.height;
        return size;
    }

    @Override
    public void doLayout() {
        if (view != null && !isPreferredSizeSet()) {
            fitView(getWidth());
            int height = super.getPreferredSize().height;
            if (height != reportedHeight && !relayoutPending) {
                relayoutPending = true;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        relayoutPending = false;
                        revalidate();
                        repaint();
                    }
                });
            }
        }
        super.doLayout();
    }

    /**
     * Gives the view its natural size, or, when that is wider than the room the panel has at
     * width, the room's width and the height of its content wrapped to it.
     */
    private void fitView(int width) {
        view.setPreferredSize(null);
        if (width <= 0) {
            return;
        }
        int room = width - getRoomTakenBesidesView();
        Dimension natural = view.getPreferredSize();
        if (room <= 0 || natural.width <= room) {
            return;
        }
        // A text view computes its preferred height for its current width.
        view.setSize(room, Short.MAX_VALUE);
        Dimension wrapped = view.getPreferredSize();
        view.setPreferredSize(new Dimension(room, wrapped.height));
    }

    /**
     * Insets, the other visible components' widths and, in a FlowLayout, the gaps of the row.
     */
    private int getRoomTakenBesidesView() {
        Insets insets = getInsets();
        int taken = insets.left + insets.right;
        int count = 0;
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            if (!c.isVisible()) {
                continue;
            }
            count++;
            if (c != view) {
                taken += c.getPreferredSize().width;
            }
        }
        LayoutManager layout = getLayout();
        if (layout instanceof FlowLayout) {
            taken += ((FlowLayout) layout).getHgap() * (count + 1);
        }
        return taken;
    }
}
