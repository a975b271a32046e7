/*
 * A text field that shows a fixed placeholder while it is empty and unfocused. It removes the
 * placeholder when focus arrives and restores it when focus leaves an empty field. The private
 * helpers read the raw content through super.getText, while the public getText hides the
 * placeholder from callers. A small main method shows the field in a frame with a reset button.
 */
package app.ui.widget.allTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DefaultValueTextField extends JTextField{

    private static final String DEFAULT = "INPUT HERE!";
    public DefaultValueTextField() {
        super();

        // Gaining focus always clears the placeholder; losing focus restores it only when nothing
        // was typed.
        this.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                clearDefault();
            }

            @Override
            public void focusLost(FocusEvent e) {
                showDefault();
            }
        });
    }

    @Override
    public String getText() {
        // Text equal to the placeholder reads as "", so a user who types exactly the placeholder
        // also gets an empty result.
        String s = super.getText();
        if (s.equals(DEFAULT)) {
            return "";
        } else {
            return s;
        }
    }

    private void clearDefault() {
        if (super.getText().equals(DEFAULT)) {
            this.setText("");
        }
    }

    private void showDefault() {
        if (super.getText().equals("")) {
            this.setText(DEFAULT);
        }
    }

    /**
     * for test
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        final JTextField textField = new DefaultValueTextField();    // note you must use this method, not "new JTextField()";
        // The constructor never sets the placeholder itself, so it is set here for the first
        // display.
        textField.setText(DEFAULT);
        textField.setColumns(20);
        JPanel panel = new JPanel();
        panel.add(textField);
        JButton button = new JButton("reset");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Sets the text to ""; the placeholder only returns on the next focus loss.
                textField.setText("");
            }
        });
        panel.add(button);
        frame.add(panel);

        frame.pack();
        frame.setVisible(true);
    }
}
