package app.ui.componentview;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Template panel: the constructor runs init, initCompoent, initView and initListener in that
 * order, so subclasses can use their components right after construction.
 */
public abstract class BasePanel extends JPanel {

    public BasePanel() {
        init();
        initCompoent();
        initView();
        initListener();
    }

    /**
     * Settings of the panel itself (layout, colours, size).
     */
    public abstract void init();

    /**
     * Creates the child components.
     */
    public abstract void initCompoent();

    /**
     * Adds and styles the child components.
     */
    public abstract void initView();

    /**
     * Adds the listeners.
     */
    public abstract void initListener();

    /**
     * Pins view to size: preferred, minimum, maximum and current size.
     */
    protected void setViewSize(JComponent view, Dimension size) {
        view.setPreferredSize(size);
        view.setMinimumSize(size);
        view.setMaximumSize(size);
        view.setSize(size);
    }
}
