package app.ui.interf;

import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Base frame with a lifecycle hook: onDestroy runs with the frame once it has been closed or
 * disposed.
 */
public class BaseJFrame extends JFrame {

    public BaseJFrame() throws HeadlessException {
        super();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                onDestroy(BaseJFrame.this);
            }
        });
    }

    /**
     * Called once the frame is closed or disposed; frame is this window.
     */
    public void onDestroy(Object frame) {

    }
}
