package app.ui.interf;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base dialog owned by a frame.
 */
public class BaseDialog extends JDialog {

    public BaseDialog(Frame owner) {
        super(owner);
    }
}
