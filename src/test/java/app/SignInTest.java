package app;

import app.bean.LoginUserInfo;
import app.ixvoVo.IxvoVo;
import app.ui.frame.LoginUI;
import app.ui.frame.MainJFrame_new;
import app.ui.frame.loginui.DynamicCodeLoginJPanel;
import app.ui.frame.loginui.UnamePwdLoginJPanel;
import app.ui.jPanelNew.Main_leftJPanel;
import app.ui.jPanelNew.Main_rightContactJPanel;
import app.ui.jPanelNew.Main_rightMessageJPanel;
import app.ui.jPanelNew.MessageTitleJPanel;
import app.ui.widget.CircleImageView;
import app.ui.widget.CloseIcon;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.JLabel;
import javax.swing.MenuSelectionManager;
import java.awt.Component;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J3, J4, J5, J8: password with 记住密码 and the dynamic code, the hand-off and the main window. */
public class SignInTest {

    private static LoginUI loginUI;
    private static MainJFrame_new main;

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
    }

    /** Signs in alice once for the class, with 记住密码 ticked. */
    private static MainJFrame_new signedIn() throws Exception {
        if (main != null) {
            return main;
        }
        loginUI = Gui.startClient();
        for (JLabel b : Gui.all(loginUI, JLabel.class)) {
            if ("切换到用户名密码登录".equals(b.getText())) {
                Gui.click(b);
            }
        }
        final UnamePwdLoginJPanel acView = Gui.all(loginUI, UnamePwdLoginJPanel.class).get(0);
        showing("the password page", acView);
        Gui.click(acView.getjCheckBoxSavePassword());
        Gui.typePassword(loginUI, "alice", "alice123");
        DynamicCodeLoginJPanel codeView = Gui.all(loginUI, DynamicCodeLoginJPanel.class).get(0);
        showing("the dynamic code page", codeView);
        Gui.typeCode(codeView, Gui.server.lastDynamicCode("alice"));
        main = Gui.window(MainJFrame_new.class);
        return main;
    }

    @Test
    public void passwordAndDynamicCodeOpenTheMainWindow() throws Exception {
        MainJFrame_new main = signedIn();
        assertEquals("张三", App.getInstance().getUserInfo().getData().getName());
        assertFalse("the sign-in window is gone", loginUI.isDisplayable());
        assertTrue("the tray icon is in the tray",
                Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(App.getInstance().getTrayIcon()));
        // the avatar opens the user's own card
        Gui.click(Gui.all(Gui.all(main, Main_leftJPanel.class).get(0), CircleImageView.class).get(0));
        Gui.waitShows("张三");
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                MenuSelectionManager.defaultManager().clearSelectedPath();
            }
        });

        // 记住密码: a fresh cache, as after a restart, reads the saved name and password from oscache/
        LoginUserInfo.AutoLoginConfigBean saved = (LoginUserInfo.AutoLoginConfigBean) new IxvoVo()
                .getObjectCache(UnamePwdLoginJPanel.autoLoginConfigKey);
        assertTrue(saved.isSavePassword());
        assertEquals("alice", saved.getUsername());
        assertEquals("alice123", saved.getPassword());
    }

    @Test
    public void mainWindowSwitchesTabsMovesAndClosesToTheTray() throws Exception {
        final MainJFrame_new main = signedIn();
        Main_leftJPanel left = Gui.all(main, Main_leftJPanel.class).get(0);

        Gui.click((Component) Gui.field(left, "address"));
        showing("the contacts view", Gui.all(main, Main_rightContactJPanel.class).get(0));
        Gui.click((Component) Gui.field(left, "message"));
        showing("the messages view", Gui.all(main, Main_rightMessageJPanel.class).get(0));

        // dragging the left column moves the window by the pointer's shift
        Point before = main.getLocation();
        mouse(left, MouseEvent.MOUSE_PRESSED, 10, 400);
        mouse(left, MouseEvent.MOUSE_DRAGGED, 40, 420);
        assertEquals(new Point(before.x + 30, before.y + 20), main.getLocation());

        // the close icon hides the window; the app stays in the tray and a click there brings it back
        MessageTitleJPanel title = Gui.all(main, MessageTitleJPanel.class).get(0);
        Gui.click(Gui.all(title, CloseIcon.class).get(0));
        Gui.waitFor("the main window to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !main.isShowing();
            }
        });
        final TrayIcon tray = App.getInstance().getTrayIcon();
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                MouseEvent click = new MouseEvent(new JLabel(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 1, false, MouseEvent.BUTTON1);
                click.setSource(tray);
                for (MouseListener l : tray.getMouseListeners()) {
                    l.mouseClicked(click);
                }
            }
        });
        showing("the main window again", main);
        assertTrue(App.getInstance().getMainWindow() == main);
    }

    private static void showing(String what, final Component c) throws Exception {
        Gui.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return c.isShowing();
            }
        });
    }

    /** A mouse event of the left button at x, y on the component, as the mouse would send it. */
    private static void mouse(final Component c, final int id, final int x, final int y) throws Exception {
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            }
        });
    }
}
