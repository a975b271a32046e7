package app.ui.widget;

import javax.swing.JTextPane;

/**
 * The chat input editor. Its document is the JTextPane default, a DefaultStyledDocument, so the
 * editor's DocumentFilter applies.
 */
public class JIMSendTextPane extends JTextPane {

    public JIMSendTextPane() {
        super();
    }
}
