package app.ui.toast;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A short message in a small undecorated window that takes no focus and closes by itself.
 */
public class Toast {

    private static final Color BACKGROUND = new Color(68, 68, 68);

    /**
     * Shows text for ms milliseconds with its top-left corner at the screen point p, or centred on
     * the screen when p is null. May be called from any thread; it never blocks the caller.
     */
    public static void showTost(final int ms, final String text, final Point p) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showTost(ms, text, p);
                }
            });
            return;
        }
        final JWindow window = new JWindow();
        window.setFocusableWindowState(false);
        window.setAlwaysOnTop(true);

        JLabel label = new JLabel(text, JLabel.CENTER);
        label.setOpaque(true);
        label.setBackground(BACKGROUND);
        label.setForeground(Color.white);
        label.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
        window.getContentPane().add(label, BorderLayout.CENTER);
        window.pack();

        if (p != null) {
            window.setLocation(p);
        } else {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            window.setLocation((screen.width - window.getWidth()) / 2, (screen.height - window.getHeight()) / 2);
        }
        window.setVisible(true);

        Timer timer = new Timer(ms, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                window.setVisible(false);
                window.dispose();
            }
        });
        timer.setRepeats(false);
        timer.start();
    }
}
