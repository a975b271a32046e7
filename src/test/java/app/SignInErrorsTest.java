package app;

import app.ui.frame.LoginUI;
import app.ui.frame.MainJFrame_new;
import app.ui.frame.loginui.DynamicCodeLoginJPanel;
import app.ui.frame.loginui.UnamePwdLoginJPanel;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J3, J4: what the password page and the dynamic code page refuse, and that nobody is signed in then. */
public class SignInErrorsTest {

    private static LoginUI loginUI;

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
        loginUI = Gui.startClient();
    }

    @Test
    public void passwordPageRefusesABlankNameAndAWrongPassword() throws Exception {
        UnamePwdLoginJPanel acView = Gui.typePassword(loginUI, " ", "alice123");
        Gui.waitShows("用户名输入不合法");

        Gui.typePassword(loginUI, "alice", "alice124");
        Gui.waitShows("用户名或密码错误");
        enabled(acView);
        DynamicCodeLoginJPanel codeView = Gui.all(loginUI, DynamicCodeLoginJPanel.class).get(0);
        assertFalse(codeView.isShowing());
        assertTrue(acView.isShowing());
        assertTrue(Gui.windows(MainJFrame_new.class).isEmpty());
    }

    @Test
    public void codePageRefusesACodeNotOfSixDigitsAndAWrongCode() throws Exception {
        UnamePwdLoginJPanel acView = Gui.typePassword(loginUI, "alice", "alice123");
        DynamicCodeLoginJPanel codeView = Gui.codePage(loginUI);
        String code = Gui.server.lastDynamicCode("alice");

        // the format rule is checked on the client; the page stays and takes another code
        Gui.typeCode(codeView, code.substring(0, 5));
        Gui.waitShows("动态口令格式不对（6位数字）");

        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        Gui.typeCode(codeView, wrong);
        Gui.waitShows("令牌校验失败");
        enabled(acView);
        assertTrue(Gui.windows(MainJFrame_new.class).isEmpty());
        assertNull(App.getInstance().getUserInfo());
    }

    /** The sign-in task has ended: the page's login icon is enabled again. */
    private static void enabled(final UnamePwdLoginJPanel acView) throws Exception {
        Gui.waitFor("the sign-in task to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return acView.getLogin().isEnabled();
            }
        });
    }
}
