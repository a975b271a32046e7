package app;

import app.ui.frame.MainJFrame_new;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SignInTest {

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
    }

    @Test
    public void passwordAndDynamicCodeOpenTheMainWindow() throws Exception {
        MainJFrame_new main = Gui.signIn("alice", "alice123");
        assertEquals("张三", App.getInstance().getUserInfo().getData().getName());
    }
}
