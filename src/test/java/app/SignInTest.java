package app;

import app.bean.LoginUserInfo;
import app.ixvoVo.IxvoVo;
import app.ui.frame.LoginUI;
import app.ui.frame.MainJFrame_new;
import app.ui.frame.loginui.UnamePwdLoginJPanel;
import app.ui.jPanelNew.Main_leftJPanel;
import app.ui.jPanelNew.Main_rightContactJPanel;
import app.ui.jPanelNew.Main_rightMessageJPanel;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.Component;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J3, J4, J5, J8: password with 记住密码 and the dynamic code, the hand-off and the main window
 * (its close icon and the tray are NoticeTest's, its avatar card ContactsTest's).
 */
public class SignInTest {

    private static LoginUI loginUI;
    private static MainJFrame_new main;

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
        loginUI = Gui.startClient();
        main = Gui.signIn(loginUI, "alice", "alice123", true);
    }

    @Test
    public void passwordAndDynamicCodeOpenTheMainWindow() throws Exception {
        assertEquals("张三", App.getInstance().getUserInfo().getData().getName());
        assertFalse("the sign-in window is gone", loginUI.isDisplayable());
        assertTrue(App.getInstance().getMainWindow() == main);
        assertTrue("the tray icon is in the tray",
                Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(App.getInstance().getTrayIcon()));

        // 记住密码: a fresh cache, as after a restart, reads the saved name and password from oscache/
        LoginUserInfo.AutoLoginConfigBean saved = (LoginUserInfo.AutoLoginConfigBean) new IxvoVo()
                .getObjectCache(UnamePwdLoginJPanel.autoLoginConfigKey);
        assertTrue(saved.isSavePassword());
        assertEquals("alice", saved.getUsername());
        assertEquals("alice123", saved.getPassword());
    }

    @Test
    public void mainWindowSwitchesTabsAndMovesByItsLeftColumn() throws Exception {
        Main_leftJPanel left = Gui.all(main, Main_leftJPanel.class).get(0);
        Gui.tab("address");
        Gui.waitShowing("the contacts view", Gui.all(main, Main_rightContactJPanel.class).get(0));
        Gui.tab("message");
        Gui.waitShowing("the messages view", Gui.all(main, Main_rightMessageJPanel.class).get(0));

        // dragging the left column moves the window by the pointer's shift
        Point before = main.getLocation();
        mouse(left, MouseEvent.MOUSE_PRESSED, 10, 400);
        mouse(left, MouseEvent.MOUSE_DRAGGED, 40, 420);
        assertEquals(new Point(before.x + 30, before.y + 20), main.getLocation());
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
