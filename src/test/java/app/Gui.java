package app;

import app.ui.frame.LoginUI;
import app.ui.frame.MainJFrame_new;
import app.ui.frame.loginui.DynamicCodeLoginJPanel;
import app.ui.frame.loginui.UnamePwdLoginJPanel;
import stubs.StubServer;

import javax.swing.*;
import java.awt.*;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests share: the replacement server started in-process, the client pointed at it, and
 * a few ways to find, read and press the client's own components as a user would.
 */
public class Gui {

    public static StubServer server;

    /** Clears what an earlier run left in the working folder, starts the server and points the client at it. */
    public static StubServer startServer() throws Exception {
        for (String name : new String[]{"chat.db", "DB", "oscache", "log"}) {
            delete(new File(name));
        }
        server = StubServer.start(0, 0, Paths.get(System.getProperty("stub.seed", "stubs/seed.json")));
        System.setProperty("app.server", "http://127.0.0.1:" + server.httpPort());
        return server;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Starts the client as App.main does and waits for its sign-in window. */
    public static LoginUI startClient() throws Exception {
        App.main(new String[0]);
        return window(LoginUI.class);
    }

    /**
     * Signs in as a user would: switches from the QR code to the password page, types the name and
     * password, presses the login icon, then types the dynamic code the server "texted".
     */
    public static MainJFrame_new signIn(String login, String password) throws Exception {
        LoginUI loginUI = startClient();
        typePassword(loginUI, login, password);
        final DynamicCodeLoginJPanel codeView = all(loginUI, DynamicCodeLoginJPanel.class).get(0);
        waitFor("the dynamic code page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return codeView.isShowing();
            }
        });
        typeCode(codeView, server.lastDynamicCode(login));
        return window(MainJFrame_new.class);
    }

    /** On the sign-in window: 切换到用户名密码登录, then name, password and the login icon. */
    public static UnamePwdLoginJPanel typePassword(LoginUI loginUI, final String login, final String password) throws Exception {
        for (JLabel b : all(loginUI, JLabel.class)) {
            if ("切换到用户名密码登录".equals(b.getText())) {
                click(b);
            }
        }
        final UnamePwdLoginJPanel acView = all(loginUI, UnamePwdLoginJPanel.class).get(0);
        waitFor("the password page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return acView.isShowing();
            }
        });
        onEdt(new Runnable() {
            @Override
            public void run() {
                acView.getUsername().setText(login);
                acView.getPassword().setText(password);
            }
        });
        click(acView.getLogin());
        return acView;
    }

    /** On the dynamic code page: the code, then the login icon. */
    public static void typeCode(final DynamicCodeLoginJPanel codeView, final String code) throws Exception {
        onEdt(new Runnable() {
            @Override
            public void run() {
                try {
                    ((JPasswordField) field(codeView, "dynamic")).setText(code);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        click(codeView.getLogin());
    }

    /** Polls until the value is non-null and not false, for at most 20 seconds. */
    public static <T> T waitFor(String what, Callable<T> c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            T v = onEdt(c);
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    public static <T> T onEdt(final Callable<T> c) throws Exception {
        final Object[] box = new Object[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    box[0] = c.call();
                } catch (Exception e) {
                    box[1] = e;
                }
            }
        });
        if (box[1] != null) {
            throw (Exception) box[1];
        }
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    public static void onEdt(final Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** The showing windows of this type. */
    public static <T extends Window> List<T> windows(Class<T> type) {
        List<T> list = new ArrayList<T>();
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                list.add(type.cast(w));
            }
        }
        return list;
    }

    /** The first showing window of this type, waiting for it. */
    public static <T extends Window> T window(final Class<T> type) throws Exception {
        return waitFor(type.getSimpleName(), new Callable<T>() {
            @Override
            public T call() {
                List<T> list = windows(type);
                return list.isEmpty() ? null : list.get(0);
            }
        });
    }

    /** All components of this type inside root. */
    public static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> list = new ArrayList<T>();
        collect(root, type, list);
        return list;
    }

    private static <T extends Component> void collect(Component c, Class<T> type, List<T> list) {
        if (type.isInstance(c)) {
            list.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, list);
            }
        }
    }

    /** Whether a showing window (a toast, a dialog) has a label with this text. */
    public static boolean shows(String text) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) {
                continue;
            }
            for (JLabel l : all(w, JLabel.class)) {
                if (text.equals(l.getText())) {
                    return true;
                }
            }
            for (JTextArea a : all(w, JTextArea.class)) {
                if (text.equals(a.getText())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void waitShows(final String text) throws Exception {
        waitFor("a window showing " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(text);
            }
        });
    }

    /** A click with the left button in the middle of the component, as the mouse would send it. */
    public static void click(final Component c, final int count) throws Exception {
        onEdt(new Runnable() {
            @Override
            public void run() {
                int x = Math.max(1, c.getWidth() / 2), y = Math.max(1, c.getHeight() / 2);
                long t = System.currentTimeMillis();
                for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                    c.dispatchEvent(new MouseEvent(c, id, t, MouseEvent.BUTTON1_DOWN_MASK, x, y, count, false, MouseEvent.BUTTON1));
                }
            }
        });
    }

    public static void click(Component c) throws Exception {
        click(c, 1);
    }

    /** A key pressed and released on the component. */
    public static void key(final Component c, final int code, final int modifiers) throws Exception {
        onEdt(new Runnable() {
            @Override
            public void run() {
                long t = System.currentTimeMillis();
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, t, modifiers, code, KeyEvent.CHAR_UNDEFINED));
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, t, modifiers, code, KeyEvent.CHAR_UNDEFINED));
            }
        });
    }

    /** A private field of one of the client's objects. */
    public static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
