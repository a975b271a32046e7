package app.ui.interf;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Base popup with two hooks that run each time the popup hides: after setVisible(false) and when
 * a click outside dismisses it. onHide runs first, then onDestroy with this popup.
 */
public class BaseJPopupMenu extends JPopupMenu {

    public BaseJPopupMenu() {
        super();
        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                onHide();
                onDestroy(BaseJPopupMenu.this);
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    /**
     * Runs when the popup hides.
     */
    public void onHide() {

    }

    /**
     * Runs when the popup hides, after onHide; frame is this popup.
     */
    public void onDestroy(Object frame) {

    }
}
