package app.dalbeTor;

import java.awt.Component;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.event.AncestorListener;

/**
 * Strips the input listeners (mouse, mouse motion, mouse wheel, key and ancestor) from
 * components, so that views that are gone no longer react or hold their handlers. Property change
 * listeners, which the look and feel installs, stay.
 */
public class JViewUtils {

    public static void removeAllListenersByJCompent(JComponent component) {
        if (component == null) {
            return;
        }
        for (MouseListener l : component.getMouseListeners()) {
            component.removeMouseListener(l);
        }
        for (MouseMotionListener l : component.getMouseMotionListeners()) {
            component.removeMouseMotionListener(l);
        }
        for (MouseWheelListener l : component.getMouseWheelListeners()) {
            component.removeMouseWheelListener(l);
        }
        for (KeyListener l : component.getKeyListeners()) {
            component.removeKeyListener(l);
        }
        for (AncestorListener l : component.getAncestorListeners()) {
            component.removeAncestorListener(l);
        }
    }

    /**
     * The same for component and every JComponent inside it.
     */
    public static void removeAllListenerFromJCompoentRecursion(JComponent component) {
        if (component == null) {
            return;
        }
        removeAllListenersByJCompent(component);
        for (Component child : component.getComponents()) {
            if (child instanceof JComponent) {
                removeAllListenerFromJCompoentRecursion((JComponent) child);
            }
        }
    }
}
