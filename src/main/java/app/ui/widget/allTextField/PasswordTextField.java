/*
 * A password field that draws a grey hint label inside itself while the field is empty and
 * unfocused. The label is a child component placed by a horizontal BoxLayout, and the field's
 * border is removed. Focus events and setText switch the label's visibility.
 */
package app.ui.widget.allTextField;

import app.ui.ViewConstant;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

/**
 * 密码输入框
 */
public class PasswordTextField extends JPasswordField {

    private JLabel jLabel;


    public PasswordTextField() {
        this("密码");
    }

    public PasswordTextField(String hint) {
        super();
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBorder(new EmptyBorder(0, 0, 0, 0));

        jLabel = new JLabel(hint);
        jLabel.setFont(ViewConstant.FONT_14);
        jLabel.setForeground(ViewConstant.COLOR_c3c3c3);
        add(jLabel);

        addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                super.focusGained(e);
                jLabel.setVisible(false);
            }

            @Override
            public void focusLost(FocusEvent e) {
                super.focusLost(e);
                // The hint comes back on focus loss only when the field holds no text.
                if("".equals(PasswordTextField.this.getText())) {
                    jLabel.setVisible(true);
                }
            }
        });

    }

    @Override
    public void setText(String t) {
        // Any setText hides the hint, even for an empty string; it reappears only after a later
        // focus loss with empty content.
        jLabel.setVisible(false);
        super.setText(t);
    }

}
