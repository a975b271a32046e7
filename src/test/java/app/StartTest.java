/*
 * Checks what App.main does before the sign-in window opens. One test starts the client, then runs
 * App.main a second time on another thread. It expects a refusal message and still exactly one
 * sign-in window. The other tests run App.UpdateTask directly. Against a raised latest version on
 * the server, it should open the update window. Against a port where nothing listens, each HttpApi
 * call should answer CONNECTION_FAIL and the check should show a failure message.
 */
package app;

import app.HttpApi.HttpApi;
import app.bean.UpdateInfo;
import app.ui.frame.LoginUI;
import app.ui.frame.UpdateUI;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J1: the single-instance check and the update check that App.main runs before the sign-in window. */
public class StartTest {

    /**
     * waitShows is given this exact text, so it must match the message App.main shows.
     */
    private static final String REFUSED = "已经有一个程序正在运行,程序退出";

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
    }

    @Test
    public void currentVersionOpensTheSignInWindowAndASecondStartIsRefused() throws Exception {
        LoginUI loginUI = Gui.startClient();
        assertTrue(loginUI.isShowing());

        // a second start in the same folder: App.main shows a modal message and returns
        Thread second = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Run on its own thread because the modal message would otherwise block the
                    // test until closed.
                    App.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        second.start();
        Gui.waitShows(REFUSED);
        Gui.closeOptionPane();
        second.join(10000);
        assertFalse("the second start returns once its message is closed", second.isAlive());
        assertEquals(1, Gui.windows(LoginUI.class).size());
    }

    @Test
    public void newerVersionOnTheServerOpensTheUpdateWindow() throws Exception {
        String current = Gui.server.store.latestVersion;
        // Changed on the server's store in place and restored in finally.
        Gui.server.store.latestVersion = "2.6.0";
        try {
            // Calling start() then join() means the update window exists before Gui.window looks
            // for it.
            App.UpdateTask check = new App.UpdateTask();
            check.start();
            check.join();
            UpdateUI updateUI = Gui.window(UpdateUI.class);
            UpdateInfo info = (UpdateInfo) Gui.field(updateUI, "updateInfo");
            assertEquals("1", info.code);
            assertTrue(info.data.url, info.data.url.endsWith(Gui.server.store.updateUrl));
            Gui.dispose(updateUI);
        } finally {
            Gui.server.store.latestVersion = current;
        }
    }

    @Test
    public void httpApiAnswersConnectionFailWhenNothingListens() throws Exception {
        // Binding port 0 and closing at once gives a port where nothing listens, so connections to
        // it are refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int closedPort = socket.getLocalPort();
        socket.close();
        String server = System.getProperty("app.server");
        System.setProperty("app.server", "http://127.0.0.1:" + closedPort);
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("method", "checkUpdateIM");
            map.put("version", "2.5.0");
            String url = "https://oajk.example/platform/app/appCheckUpdateAct.do";
            assertEquals("CONNECTION_FAIL", HttpApi.postRequestByGBK(url, map));
            assertEquals("CONNECTION_FAIL", HttpApi.postRequest(url, map));
            assertEquals("CONNECTION_FAIL", HttpApi.getRequestNoheader(url, map));
            assertEquals("CONNECTION_FAIL", HttpApi.getRequestNoheaderGBK(url, null));

            // the update check at the start then fails: it says so instead of showing nothing
            App.UpdateTask check = new App.UpdateTask();
            check.start();
            check.join();
            Gui.waitShows("应用启动失败,请检查");
            Gui.closeOptionPane();
        } finally {
            System.setProperty("app.server", server);
        }
    }
}
